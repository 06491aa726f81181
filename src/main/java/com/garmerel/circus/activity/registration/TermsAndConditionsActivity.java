/*
 * Sends the registration and records the user it creates. It receives the confirmed UserAccount as
 * the userAccount extra, and the register button posts every field, SMS code included, to the
 * register endpoint. On success a new UserAccount is built only from the response and saved with
 * UserAccount.saveAsCurrentUser. This screen then finishes before RegistrationFinishActivity
 * opens. A failure or an unreadable response shows a retry toast and leaves the user here to tap
 * again.
 */
package com.garmerel.circus.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.model.UserAccount;
import com.garmerel.circus.network.RestClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsAndConditionsActivity extends BaseActivity {
    private Button registerButton;

    private UserAccount userAccount = new UserAccount();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_and_conditions);

        registerButton = (Button) findViewById(R.id.registerButton);

        // The empty account from the field initializer is replaced by the one from the
        // confirmation screen; the request below reads this object, not any views.
        userAccount = getIntent().getParcelableExtra("userAccount");

        setupNavBarWithLeftIcon("确认资料", R.drawable.as_btn_back);

        onLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every callback path hides the loading indicator, including success before the
                // JSON parsing, so a parse failure still clears it.
                showLoading();

                // The names mirror UserAccount's getters: isMale is the "1"/"0" string and
                // birthday the dashed form built on the registration screen.
                RequestParams params = new RequestParams();
                params.put("phoneNumber", userAccount.getPhoneNumber());
                params.put("smsCode", userAccount.getSmsCode());
                params.put("chineseName", userAccount.getChineseName());
                params.put("engName", userAccount.getEngName());
                params.put("isMale", userAccount.getIsMale());
                params.put("birthday", userAccount.getBirthday());
                params.put("idCardNumber", userAccount.getIdCardNumber());
                params.put("job", userAccount.getJob());
                params.put("company", userAccount.getCompany());
                params.put("provence", userAccount.getProvence());
                params.put("city", userAccount.getCity());
                params.put("district", userAccount.getDistrict());
                params.put("addr1", userAccount.getAddr1());
                params.put("addr2", userAccount.getAddr2());
                params.put("zipCode", userAccount.getZipCode());
                params.put("email", userAccount.getEmail());

                RestClient.post("register", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // Inside the anonymous handler, getClass() names the handler class, not
                        // the activity.
                        Log.d(getClass().getName(), "register success: " + response.toString());
                        hideLoading();

                        try {
                            // This local hides the field, so the saved user holds only server
                            // values: it includes the userId assigned there and no SMS code.
                            UserAccount userAccount = new UserAccount();
                            userAccount.setPhoneNumber(response.getString("phoneNumber"));
                            userAccount.setUserId(String.valueOf(response.getInt("userId")));
                            userAccount.setChineseName(response.getString("chineseName"));
                            userAccount.setEngName(response.getString("engName"));
                            // isMale comes back as a JSON boolean and is turned into the same
                            // "1"/"0" form used everywhere else.
                            userAccount.setIsMale(response.getBoolean("isMale") ? "1" : "0");
                            // Birthday is read back as an int, unlike the dashed string that was
                            // sent. If it is not numeric, getInt throws and the catch below shows
                            // the retry message.
                            userAccount.setBirthday(String.valueOf(response.getInt("birthday")));
                            userAccount.setIdCardNumber(response.getString("idCardNumber"));
                            userAccount.setJob(response.getString("job"));
                            userAccount.setCompany(response.getString("company"));
                            userAccount.setProvence(response.getString("provence"));
                            userAccount.setCity(response.getString("city"));
                            userAccount.setDistrict(response.getString("district"));
                            userAccount.setAddr1(response.getString("addr1"));
                            userAccount.setAddr2(response.getString("addr2"));
                            userAccount.setZipCode(response.getString("zipCode"));
                            userAccount.setEmail(response.getString("email"));

                            // Any missing or mistyped key throws JSONException before this point,
                            // so a partly filled account is never saved.
                            UserAccount.saveAsCurrentUser(TermsAndConditionsActivity.this, userAccount);

                            // Finishing first removes this screen from the back stack; the finish
                            // screen's back handler goes home instead.
                            finish();

                            Intent goRegistrationFinish = new Intent(TermsAndConditionsActivity.this, RegistrationFinishActivity.class);
                            startActivity(goRegistrationFinish);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(TermsAndConditionsActivity.this, "请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        hideLoading();
                        Log.e(getClass().getName(), "register failure: " + errorResponse);
                        Toast.makeText(TermsAndConditionsActivity.this, "请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Non-JSON failures reuse the JSON overload with a null body, so they get
                        // the same retry toast.
                        onFailure(statusCode, headers, throwable, (JSONObject) null);
                    }
                });
            }
        });
    }
}
