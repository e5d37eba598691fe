package com.evdalio.sdk.entity;

/**
 * @Description: 游戏上报的角色信息 (Gson 字段名即 JSON 键)
 */
public class GameData {
    private String role_id;
    private String role_name;
    private String role_level;
    private String server_id;
    private String server_name;

}
