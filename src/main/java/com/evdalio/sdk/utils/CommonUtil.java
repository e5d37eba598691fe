/*
 * Groups screen helpers, input checks and a local account list. Accounts are kept as one Gson JSON
 * array in ACCOUNT_FILE. Every save reads the whole list, drops entries with the same user name,
 * appends the new account and rewrites the file, so the last element is the most recently saved
 * account. Deletion only sets status 0, and the getters that skip deleted accounts build on
 * getNotDeleteAccounts.
 */
package com.evdalio.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evdalio.sdk.entity.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 屏幕、格式校验与本地账号 (Gson 列表, 存于 FileManagerUtils.BASE_FILE_PATH 下, 最后登录的在最后)
 */
public class CommonUtil {
    private static final String ACCOUNT_FILE = FileManagerUtils.BASE_FILE_PATH + "/yx_accounts.json";

    /**
     * Pixel size from the resources' display metrics.
     */
    public static int getWidthMetrics(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightMetrics(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return getScreenMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getScreenMetrics(context).heightPixels;
    }

    /**
     * Fills a fresh DisplayMetrics from the window manager's default display.
     */
    private static DisplayMetrics getScreenMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * @return 1 竖屏, 2 横屏
     */
    public static int getScreenDirection(Context context) {
        // Any orientation other than portrait, including undefined, counts as landscape and
        // returns 2.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
    }

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to nearest, e.g. 10dp at density 2.75 gives 27.5 +
        // 0.5 = 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getHost(String url) {
        // Returns null for a null url, and getHost also returns null when the text has no host
        // part.
        return url == null ? null : Uri.parse(url).getHost();
    }

    public static void showMessage(Context context, String msg) {
        ToastUtils.toastLong(context, msg);
    }

    /**
     * 账号 4-20 位字母、数字或下划线, 密码 6-20 位非空白字符; 不合格时提示并返回 false
     */
    public static boolean checkFormat(Context context, String username, String password) {
        // matches() requires the whole string to fit, so "abc" (3 chars) and "ab-cd" fail while
        // "ab_cd1" passes.
        if (username == null || !username.matches("[A-Za-z0-9_]{4,20}")) {
            ToastUtils.toastShort(context, "账号需为4-20位字母、数字或下划线");
            return false;
        }
        // \S excludes all whitespace, so "abc 123" fails even though it has 7 characters.
        if (password == null || !password.matches("\\S{6,20}")) {
            ToastUtils.toastShort(context, "密码需为6-20位字符,不能有空格");
            return false;
        }
        return true;
    }

    public static void saveLoginAccount(Context context, String username, String password, String tag) {
        // Reuses the stored entry so its other fields survive; a new Account only gets the user
        // name.
        Account account = getLoginAccount(username);
        if (account == null) {
            account = new Account();
            account.setUserName(username);
        }
        account.setPassword(password);
        // Status 1 marks the account as live, so a previously deleted account shows up in the
        // lists again.
        account.setStatus(1);
        saveLoginAccount(account, tag);
    }

    public static void saveLoginAccount(Account account, String tag) {
        LogUtil.i("YXSDK", tag + " save account: " + account.getUserName());
        saveLoginAccount(account);
    }

    public static void saveLoginAccount(Account account) {
        List<Account> accounts = readAccounts();
        // Walks backwards so that remove(i) does not skip entries; every entry with that name is
        // dropped, not only the first.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            if (accounts.get(i).getUserName().equals(account.getUserName())) {
                accounts.remove(i);
            }
        }
        // Appending puts the account last, which is the order getLastLoginAccount and
        // getLastEffectiveAccount read.
        accounts.add(account);
        FileManagerUtils.writeFile(ACCOUNT_FILE, new Gson().toJson(accounts));
    }

    /**
     * Searches all accounts, deleted ones included, and returns the first match; a stored account
     * with a null user name would throw here.
     */
    public static Account getLoginAccount(String username) {
        for (Account account : readAccounts()) {
            if (account.getUserName().equals(username)) {
                return account;
            }
        }
        return null;
    }

    public static Account getLastLoginAccount() {
        List<Account> accounts = getNotDeleteAccounts();
        // The last live account, or null when none is live.
        return accounts.isEmpty() ? null : accounts.get(accounts.size() - 1);
    }

    /**
     * 最后一个保存了密码的账号
     */
    public static Account getLastEffectiveAccount() {
        List<Account> accounts = getNotDeleteAccounts();
        // Scans from the end, so the most recently saved live account with a non-empty password
        // wins.
        for (int i = accounts.size() - 1; i >= 0; i--) {
            String password = accounts.get(i).getPassword();
            if (password != null && !password.isEmpty()) {
                return accounts.get(i);
            }
        }
        return null;
    }

    public static List<Account> getNotDeleteAccounts() {
        List<Account> accounts = new ArrayList<>();
        for (Account account : readAccounts()) {
            // Status 0 means deleted; any other value counts as live.
            if (account.getStatus() != 0) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * Marks accounts instead of removing them, so saveLoginAccount can revive the same entry; the
     * file is rewritten even when no name matched.
     */
    public static void deleteLoginAccount(String username) {
        List<Account> accounts = readAccounts();
        for (Account account : accounts) {
            if (account.getUserName().equals(username)) {
                account.setStatus(0);
            }
        }
        FileManagerUtils.writeFile(ACCOUNT_FILE, new Gson().toJson(accounts));
    }

    private static List<Account> readAccounts() {
        // No file means no accounts; an empty file parses to null and also falls back to an empty
        // list.
        if (!FileManagerUtils.exists(ACCOUNT_FILE)) {
            return new ArrayList<>();
        }
        List<Account> accounts = new Gson().fromJson(FileManagerUtils.readFile(ACCOUNT_FILE),
                new TypeToken<List<Account>>() {
                }.getType());
        return accounts == null ? new ArrayList<Account>() : accounts;
    }
}
