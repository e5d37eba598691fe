/*
 * Checks two rules under the SDK's views: how saved accounts are listed, deleted and re-added in
 * the account files, and that the server reads register request data only in the form
 * ParamsGenerate produces. The first test works on the files under
 * FileManagerUtils.BASE_FILE_PATH, which it empties first, and the second posts to the server's
 * base URL through Harness.
 */
package com.evdalio.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evdalio.Harness;
import com.evdalio.sdk.entity.Account;
import com.evdalio.sdk.entity.ParamsGenerate;
import com.evdalio.sdk.utils.AESEncryptor;
import com.evdalio.sdk.utils.CommonUtil;
import com.evdalio.sdk.utils.FileManagerUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The rules beneath: the saved-account store and the request data only ENCRYPT_KEY reads. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Names of the saved accounts not marked deleted, in store order, as a list string such as
     * [rule_a, rule_b].
     */
    private static String notDeleted() {
        List<String> names = new ArrayList<>();
        for (Account account : CommonUtil.getNotDeleteAccounts()) {
            names.add(account.getUserName());
        }
        return names.toString();
    }

    @Test
    public void savedAccountStore() {
        File[] saved = new File(FileManagerUtils.BASE_FILE_PATH).listFiles();
        // listFiles() gives null when the folder is missing, which the loop treats as nothing to
        // delete.
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        CommonUtil.saveLoginAccount(app, "rule_a", "pw_a", "test");
        // With an empty password, rule_b counts as the last login but not as the last effective
        // account.
        CommonUtil.saveLoginAccount(app, "rule_b", "", "test");
        assertEquals("[rule_a, rule_b]", notDeleted());
        assertEquals("rule_b", CommonUtil.getLastLoginAccount().getUserName());
        assertEquals("rule_a", CommonUtil.getLastEffectiveAccount().getUserName());
        CommonUtil.deleteLoginAccount("rule_a");
        assertEquals("[rule_b]", notDeleted());
        assertNull(CommonUtil.getLastEffectiveAccount());
        // Deleting marks the account with status 0 and keeps it in the store, so getLoginAccount
        // still finds it.
        assertEquals(0, CommonUtil.getLoginAccount("rule_a").getStatus());
        CommonUtil.saveLoginAccount(app, "rule_a", "pw_a2", "test");
        // Saving again clears the mark and moves the account to the end with its new password.
        assertEquals("[rule_b, rule_a]", notDeleted());
        assertEquals("pw_a2", CommonUtil.getLastEffectiveAccount().getPassword());
    }

    @Test
    public void standInReadsRequestDataOnlyWithEncryptKey() throws Exception {
        // Called only for what it sets up; its result is unused.
        Harness.server();
        ParamsGenerate params = new ParamsGenerate(app);
        params.put("username", "rule_key");
        params.put("password", "pw_key1");
        String url = params.getPrefixURL(Constant.BASE_URL);
        // The mode-0 parameters encrypted under a key and IV of the test's own are refused with
        // status 1, while the mode-1 output sent as is registers rule_key.
        String otherKey = AESEncryptor.encrypt("0123456789abcdef", "1234567890123456",
                params.getHttpParams(Constant.REGISTER, 0));
        // URL-encoded so the ciphertext arrives as one data form field whatever characters it
        // holds.
        JSONObject refused = new JSONObject(Harness.post(url, "data=" + URLEncoder.encode(otherKey, "UTF-8")));
        assertEquals(1, refused.getInt("status"));
        assertEquals("参数错误", refused.getString("msg"));
        JSONObject answer = new JSONObject(Harness.post(url,
                "data=" + URLEncoder.encode(params.getHttpParams(Constant.REGISTER, 1), "UTF-8")));
        assertEquals(0, answer.getInt("status"));
        assertEquals("rule_key", answer.getJSONObject("user").getString("username"));
    }
}
