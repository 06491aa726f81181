package com.garmerel.circus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garmerel.circus.TestSupport.nextStarted;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import com.garmerel.circus.R;
import com.garmerel.circus.TestSupport;
import com.garmerel.circus.activity.main.EventNewsActivity;
import com.garmerel.circus.activity.photoSubmission.PhotoSubmissionActivity;
import com.garmerel.circus.activity.registration.RegistrationActivity;
import com.garmerel.circus.activity.registration.RegistrationFinishActivity;
import com.garmerel.circus.activity.registration.TermsAndConditionsActivity;
import com.garmerel.circus.model.UserAccount;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private static final String PHONE = "13800000000";
    private static final int[] FIELDS = {R.id.phoneEditText, R.id.smsCodeEditText, R.id.chineseNameEditText,
            R.id.englishNameEditText, R.id.yearEditText, R.id.monthEditText, R.id.dayEditText, R.id.idEditText,
            R.id.jobEditText, R.id.companyEditText, R.id.provenceEditText, R.id.cityEditText, R.id.districtEditText,
            R.id.address1EditText, R.id.address2EditText, R.id.zipCodeEditText, R.id.emailEditText};
    private static final String[] VALUES = {PHONE, "000000", "张三", "Zhang San", "1990", "5", "3",
            "110101199005030000", "设计师", "美术学院", "广东", "广州", "天河", "天河路1号", "2楼", "510000", "zhang@example.com"};

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void fillForm(Activity form) {
        for (int i = 0; i < FIELDS.length; i++) {
            ((EditText) form.findViewById(FIELDS[i])).setText(VALUES[i]);
        }
    }

    private static UserAccount account(String smsCode) {
        UserAccount account = new UserAccount();
        account.setPhoneNumber(PHONE);
        account.setSmsCode(smsCode);
        account.setChineseName("张三");
        account.setEngName("Zhang San");
        account.setIsMale("0");
        account.setBirthday("1990-5-3");
        account.setIdCardNumber("110101199005030000");
        account.setJob("设计师");
        account.setCompany("美术学院");
        account.setProvence("广东");
        account.setCity("广州");
        account.setDistrict("天河");
        account.setAddr1("天河路1号");
        account.setAddr2("2楼");
        account.setZipCode("510000");
        account.setEmail("zhang@example.com");
        return account;
    }

    @Test
    public void smsCodeRequestCountsDownAndRefusesRepeat() throws Exception {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity form = controller.get();
        final Button getSms = (Button) form.findViewById(R.id.getSmsButton);

        getSms.performClick();
        assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewById(R.id.phoneEditText)).setText(PHONE);
        getSms.performClick();
        getSms.performClick();
        assertEquals("请先等待60秒再次取得新的验证码", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> server.smsCodes.containsKey(PHONE) && getSms.getText().toString().equals("60秒"));
        TestSupport.waitFor(() -> getSms.getText().toString().equals("59秒"));

        getSms.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("请先等待"));
        controller.destroy();
    }

    @Test
    public void nextStepShowsTheFirstWrongFieldAndCallsNothing() {
        int[] field = {R.id.chineseNameEditText, R.id.emailEditText, R.id.dayEditText};
        String[] value = {" ", "zhang@", ""};
        String[] message = {"请输入正确中文名称", "请输入正确电邮地址", "请输入正确出生日期"};
        for (int i = 0; i < field.length; i++) {
            RegistrationActivity form = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            fillForm(form);
            ((EditText) form.findViewById(field[i])).setText(value[i]);
            form.findViewById(R.id.right_text).performClick();
            assertEquals(message[i], ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void rightSmsCodeOpensReadOnlyConfirmationThenTerms() throws Exception {
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity form = controller.get();
        fillForm(form);
        form.findViewById(R.id.getSmsButton).performClick();
        TestSupport.waitFor(() -> server.smsCodes.containsKey(PHONE));

        ((EditText) form.findViewById(R.id.smsCodeEditText)).setText(server.smsCodes.get(PHONE).equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.right_text).performClick();
        TestSupport.waitFor(() -> "请输入正确验证码".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) form.findViewById(R.id.smsCodeEditText)).setText(server.smsCodes.get(PHONE));
        form.findViewById(R.id.right_text).performClick();
        TestSupport.waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        Intent confirmation = shadowOf(form).getNextStartedActivity();
        controller.destroy();

        RegistrationActivity copy = Robolectric.buildActivity(RegistrationActivity.class, confirmation).setup().get();
        EditText chineseName = (EditText) copy.findViewById(R.id.chineseNameEditText);
        assertEquals("张三", chineseName.getText().toString());
        assertEquals("3", ((EditText) copy.findViewById(R.id.dayEditText)).getText().toString());
        assertFalse(chineseName.isFocusable());
        assertEquals(android.view.View.GONE, copy.findViewById(R.id.smsView).getVisibility());

        copy.findViewById(R.id.confirmButton).performClick();
        Intent terms = shadowOf(copy).getNextStartedActivity();
        assertEquals(TermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
        UserAccount account = terms.getParcelableExtra("userAccount");
        assertEquals(server.smsCodes.get(PHONE), account.getSmsCode());
        assertEquals("zhang@example.com", account.getEmail());
    }

    @Test
    public void registerSavesTheServersUserAndOpensFinish() throws Exception {
        server.smsCodes.put(PHONE, "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsAndConditionsActivity.class).putExtra("userAccount", account("123456"));
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();

        terms.findViewById(R.id.registerButton).performClick();
        TestSupport.waitFor(() -> shadowOf(terms).peekNextStartedActivity() != null);
        nextStarted(terms, RegistrationFinishActivity.class);
        UserAccount user = UserAccount.currentUser(terms);
        assertEquals("1", user.getUserId());
        assertEquals("19900503", user.getBirthday());
        assertEquals("张三", user.getChineseName());
        assertEquals("0", user.getIsMale());
    }

    @Test
    public void refusedRegisterShowsRetryAndSavesNobody() throws Exception {
        server.smsCodes.put(PHONE, "123456");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsAndConditionsActivity.class).putExtra("userAccount", account("654321"));
        TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();

        terms.findViewById(R.id.registerButton).performClick();
        TestSupport.waitFor(() -> "请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserAccount.currentUser(terms));
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void unreadableRegisterReplyIsShownAndSavesNobody() throws Exception {
        server.stop();
        String[][] replies = {{"200", "{\"userId\":1}"}, {"500", "Internal Server Error"}};
        for (String[] reply : replies) {
            HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StandInServer.PORT), 0);
            other.createContext("/", exchange -> {
                byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            other.start();
            try {
                ShadowToast.reset();
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsAndConditionsActivity.class).putExtra("userAccount", account("123456"));
                TermsAndConditionsActivity terms = Robolectric.buildActivity(TermsAndConditionsActivity.class, intent).setup().get();
                terms.findViewById(R.id.registerButton).performClick();
                TestSupport.waitFor(() -> "请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertNull(UserAccount.currentUser(terms));
            } finally {
                other.stop(0);
            }
        }
    }

    @Test
    public void finishScreenGoesHomeThenToUploadAndBackGoesHome() {
        RegistrationFinishActivity finish = Robolectric.buildActivity(RegistrationFinishActivity.class).setup().get();
        finish.findViewById(R.id.bottomButton).performClick();
        // The most recent start comes first: home, then the upload screen above it.
        nextStarted(finish, PhotoSubmissionActivity.class);
        nextStarted(finish, EventNewsActivity.class);

        RegistrationFinishActivity other = Robolectric.buildActivity(RegistrationFinishActivity.class).setup().get();
        other.onBackPressed();
        nextStarted(other, EventNewsActivity.class);
        assertTrue(other.isFinishing());
    }
}
