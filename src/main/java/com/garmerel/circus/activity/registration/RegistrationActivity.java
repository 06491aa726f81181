/*
 * Collects registration details in an editable form, checks them with an SMS code, then shows them
 * again read-only before the terms screen. The same activity runs in two modes, chosen in onCreate
 * by whether a userAccount extra is present. Without it, the form is editable and the nav bar's
 * next action copies the fields into userAccount, validates them and verifies the SMS code. With
 * it, the fields are filled from the extra and locked. A successful verification starts a new
 * instance of this activity in confirmation mode with the account attached, and that instance's
 * confirm button forwards the same account to TermsAndConditionsActivity. A Timer-driven
 * countdown, sharing counter and task with the SMS button, limits how often a code can be
 * requested.
 */
package com.garmerel.circus.activity.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garmerel.circus.BaseActivity;
import com.garmerel.circus.R;
import com.garmerel.circus.model.UserAccount;
import com.garmerel.circus.network.RestClient;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegistrationActivity extends BaseActivity {
    private ImageView stepImageView;
    private EditText phoneEditText, smsCodeEditText, chineseNameEditText, englishNameEditText, yearEditText, monthEditText, dayEditText,
            idEditText, jobEditText, companyEditText, provenceEditText, cityEditText, districtEditText, address1EditText, address2EditText,
            zipCodeEditText, emailEditText;
    private Button getSmsButton, maleButton, femaleButton, confirmButton;
    private LinearLayout smsView;

    private View spaceView;

    /**
     * Filled from the views by setInformationToUserAccount in edit mode, or replaced by the intent
     * extra in confirmation mode; this object is what gets passed on as the userAccount extra.
     */
    private UserAccount userAccount = new UserAccount();

    /**
     * Gender as the string "1" for male or "0" for female, the form UserAccount stores and the
     * register request sends; it starts as male and changes only through setIsMale.
     */
    private String isMale = "1";

    /**
     * Used for one countdown only: resetTimer cancels it and setTimer builds a fresh Timer and
     * task, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer;
    private TimerTask task;
    /**
     * Seconds left before another SMS code may be requested. It reads 60 until the first tick and
     * -1 after the last; task is null while a countdown runs.
     */
    private int counter = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        initialize();

        if (getIntent().getParcelableExtra("userAccount") != null) { // read-only confirmation of entered details
            setupNavBarWithLeftIcon("确认资料", R.drawable.as_btn_back);

            // The extra comes from verifySmsCode's success handler in the edit-mode instance,
            // after the views were copied into it.
            userAccount = getIntent().getParcelableExtra("userAccount");

            stepImageView.setImageResource(R.drawable.as_ic_step2);

            getInformationFromUserAccount();

            hideRightTextView();
            getSmsButton.setText("已验证");
            smsView.setVisibility(View.GONE);
            confirmButton.setVisibility(View.VISIBLE);
            // Locking runs after the fields are filled, and it also clears the SMS and gender
            // button listeners set in initialize, so nothing here can start a countdown or change
            // gender.
            disableInputFields();
            spaceView.setVisibility(View.VISIBLE);

            // Forwards the unchanged account; no request is made here, because registration itself
            // is sent from the terms screen.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent goTermsAndConditions = new Intent(RegistrationActivity.this, TermsAndConditionsActivity.class);
                    goTermsAndConditions.putExtra("userAccount", userAccount);
                    startActivity(goTermsAndConditions);
                }
            });
        } else {
            setupNavBarWithRightTextView("马上注册", R.drawable.as_btn_back, "下一步");
            onRightTextViewClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying must come first because fieldsAreValid checks userAccount, not the
                    // views; an invalid field shows one toast and stops before any request is
                    // made.
                    setInformationToUserAccount();

                    if (fieldsAreValid()) {
                        verifySmsCode();
                    }
                }
            });
        }

        // Closes only this instance; in confirmation mode the edit-mode instance that launched it
        // was not finished and still holds the entries.
        onLeftIconClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initialize() {
        // The timer and its first task must exist before the SMS button can be clicked, because
        // the click handler reads a null task as a running countdown.
        setTimer();

        stepImageView = (ImageView) findViewById(R.id.stepImageView);

        phoneEditText = (EditText) findViewById(R.id.phoneEditText);

        getSmsButton = (Button) findViewById(R.id.getSmsButton);
        smsView = (LinearLayout) findViewById(R.id.smsView);
        smsCodeEditText = (EditText) findViewById(R.id.smsCodeEditText);

        chineseNameEditText = (EditText) findViewById(R.id.chineseNameEditText);
        englishNameEditText = (EditText) findViewById(R.id.englishNameEditText);

        maleButton = (Button) findViewById(R.id.maleButton);
        femaleButton = (Button) findViewById(R.id.femaleButton);

        yearEditText = (EditText) findViewById(R.id.yearEditText);
        monthEditText = (EditText) findViewById(R.id.monthEditText);
        dayEditText = (EditText) findViewById(R.id.dayEditText);

        idEditText = (EditText) findViewById(R.id.idEditText);
        jobEditText = (EditText) findViewById(R.id.jobEditText);
        companyEditText = (EditText) findViewById(R.id.companyEditText);

        provenceEditText = (EditText) findViewById(R.id.provenceEditText);
        cityEditText = (EditText) findViewById(R.id.cityEditText);
        districtEditText = (EditText) findViewById(R.id.districtEditText);
        address1EditText = (EditText) findViewById(R.id.address1EditText);
        address2EditText = (EditText) findViewById(R.id.address2EditText);
        zipCodeEditText = (EditText) findViewById(R.id.zipCodeEditText);

        emailEditText = (EditText) findViewById(R.id.emailEditText);

        confirmButton = (Button) findViewById(R.id.confirmButton);

        spaceView = findViewById(R.id.spaceView);

        // The caps match the pieces joined in setInformationToUserAccount, e.g. 1990, 05 and 03
        // become "1990-05-03".
        yearEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(4) });
        monthEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2) });
        dayEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(2) });

        getSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a countdown runs, another request is refused. The task is dropped once
                // scheduled and rebuilt by resetTimer, so this check passes only during the countdown.
                if (task == null) {
                    // Math.max hides the -1 that counter holds between the last shown second and
                    // the resetting tick.
                    Toast.makeText(RegistrationActivity.this, "请先等待" + Math.max(counter, 0) + "秒再次取得新的验证码", Toast.LENGTH_SHORT).show();
                } else if(!phoneEditText.getText().toString().trim().isEmpty()) {
                    // The countdown starts without waiting for the request's result, so a failed
                    // request still blocks a retry for the whole countdown.
                    getSmsCode();

                    // The first tick runs at once and then once per second.
                    timer.schedule(task, 0, 1000);
                    task = null;

                    // Purely informational; the dialog's only button just dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    // Set the Alert Dialog Title
                    builder.setTitle("验证码将会以短讯发送给你，请稍後片刻");
                    builder.setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    Toast.makeText(RegistrationActivity.this, "请输入正确手机号码", Toast.LENGTH_SHORT).show();
                }
            }
        });

        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsMale(true);
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsMale(false);
            }
        });
    }

    /**
     * Builds a new Timer and the task it will run, but only the SMS button schedules the task.
     * Each tick moves to the UI thread because it changes the button text.
     */
    private void setTimer() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tracing from 60: ticks show 60秒 down to 0秒 while counter falls to -1,
                        // and the next tick, about 61 seconds after the request, calls resetTimer.
                        if (counter < 0) {
                            resetTimer();
                        } else {
                            getSmsButton.setText(counter + "秒");
                            counter--;
                        }
                    }
                });


            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running countdown so that no tick touches the button after the activity is
        // gone.
        timer.cancel();
    }

    /**
     * Called from the last tick and after a successful verification. Cancel drops any scheduled
     * task; then a fresh Timer and task let the SMS button accept a new request.
     */
    private void resetTimer() {
        timer.cancel();
        counter = 60;
        setTimer();
        getSmsButton.setText("取得验证码");
    }

    /**
     * Also called in confirmation mode from getInformationFromUserAccount to show the stored
     * gender. The chosen button gets the dark background and white text, the other the input-field
     * colors.
     */
    private void setIsMale(boolean male) {
        isMale = male ? "1" : "0";

        maleButton.setBackgroundColor(male ? getResources().getColor(R.color.colorPrimaryDark) : getResources().getColor(R.color.colorInputFieldBackground));
        maleButton.setTextColor(male ? getResources().getColor(R.color.colorWhite) : getResources().getColor(R.color.colorTextGreen));

        femaleButton.setBackgroundColor(male ? getResources().getColor(R.color.colorInputFieldBackground) : getResources().getColor(R.color.colorPrimaryDark));
        femaleButton.setTextColor(male ? getResources().getColor(R.color.colorTextGreen) : getResources().getColor(R.color.colorWhite));
    }

    /**
     * Posts the phone number as typed, while the click handler only checked that its trimmed text
     * is non-empty. Success is only logged, since the code arrives by SMS and is typed into
     * smsCodeEditText.
     */
    private void getSmsCode() {
        showLoading();

        RequestParams params = new RequestParams();
        params.put("phoneNumber", phoneEditText.getText().toString());

        RestClient.post("getSmsCode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                hideLoading();
                Log.d("RegistrationActivity", "success getSms: " + response.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                hideLoading();
                Toast.makeText(RegistrationActivity.this, "取得验证码失败, 请稍后再试", Toast.LENGTH_SHORT).show();
            }

            // A body that is not JSON delegates to the JSON overload with a null body, so both
            // paths show one message; the cast selects that overload among the handler's onFailure
            // variants.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

    /**
     * Reads the first problem UserAccount reports. Each listed error maps to a toast text, and any
     * value not listed leaves the message empty and counts as valid. Addr1 and Addr2 share one
     * message.
     */
    private boolean fieldsAreValid() {
        UserAccount.UserAccountError userAccountError = userAccount.isAvailableForSubmission();

        String errorMessage = "";

        switch (userAccountError) {
            case InvalidPhoneNumber:
                errorMessage = "请输入正确手机号码";
                break;
            case InvalidSmsCode:
                errorMessage = "请输入正确验证码";
                break;
            case InvalidChineseName:
                errorMessage = "请输入正确中文名称";
                break;
            case InvalidEngName:
                errorMessage = "请输入正确英文名称";
                break;
            case InvalidBirthday:
                errorMessage = "请输入正确出生日期";
                break;
            case InvalidIdCardNumber:
                errorMessage = "请输入正确身份证号码";
                break;
            case InvalidJob:
                errorMessage = "请输入正确职业";
                break;
            case InvalidCompany:
                errorMessage = "请输入正确院/系/专业名称/工作单位";
                break;
            case InvalidProvence:
                errorMessage = "请输入正确省份";
                break;
            case InvalidCity:
                errorMessage = "请输入正确城镇/城市";
                break;
            case InvalidDistrict:
                errorMessage = "请输入正确区";
                break;
            case InvalidAddr1:
                errorMessage = "请输入正确地址";
                break;
            case InvalidAddr2:
                errorMessage = "请输入正确地址";
                break;
            case InvalidZipCode:
                errorMessage = "请输入正确邮证编号";
                break;
            case InvalidEmail:
                errorMessage = "请输入正确电邮地址";
                break;
            default:
                break;
        }

        boolean isValid = false;

        if (!errorMessage.isEmpty()) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Copies every view into userAccount without trimming. The birthday is the three date fields
     * joined with dashes, so 1990, 5 and 3 give "1990-5-3", and an empty middle field gives
     * "1990--3".
     */
    private void setInformationToUserAccount() {
        userAccount.setPhoneNumber(phoneEditText.getText().toString());
        userAccount.setSmsCode(smsCodeEditText.getText().toString());

        userAccount.setChineseName(chineseNameEditText.getText().toString());
        userAccount.setEngName(englishNameEditText.getText().toString());
        userAccount.setIsMale(isMale);
        String birth = yearEditText.getText().toString() + "-" + monthEditText.getText().toString() + "-"+ dayEditText.getText().toString();
        userAccount.setBirthday(birth);
        userAccount.setIdCardNumber(idEditText.getText().toString());
        userAccount.setJob(jobEditText.getText().toString());
        userAccount.setCompany(companyEditText.getText().toString());

        userAccount.setProvence(provenceEditText.getText().toString());
        userAccount.setCity(cityEditText.getText().toString());
        userAccount.setDistrict(districtEditText.getText().toString());
        userAccount.setAddr1(address1EditText.getText().toString());
        userAccount.setAddr2(address2EditText.getText().toString());
        userAccount.setZipCode(zipCodeEditText.getText().toString());

        userAccount.setEmail(emailEditText.getText().toString());
    }

    private void getInformationFromUserAccount() {
        phoneEditText.setText(userAccount.getPhoneNumber());
        smsCodeEditText.setText(userAccount.getSmsCode());

        chineseNameEditText.setText(userAccount.getChineseName());
        englishNameEditText.setText(userAccount.getEngName());
        setIsMale("1".equals(userAccount.getIsMale()));

        // Expects the three-piece year-month-day form built by setInformationToUserAccount; pieces
        // 0, 1 and 2 fill year, month and day.
        String[] birthday = userAccount.getBirthday().split("-");
        yearEditText.setText(birthday[0]);
        monthEditText.setText(birthday[1]);
        dayEditText.setText(birthday[2]);

        idEditText.setText(userAccount.getIdCardNumber());
        jobEditText.setText(userAccount.getJob());
        companyEditText.setText(userAccount.getCompany());

        provenceEditText.setText(userAccount.getProvence());
        cityEditText.setText(userAccount.getCity());
        districtEditText.setText(userAccount.getDistrict());
        address1EditText.setText(userAccount.getAddr1());
        address2EditText.setText(userAccount.getAddr2());
        zipCodeEditText.setText(userAccount.getZipCode());

        emailEditText.setText(userAccount.getEmail());
    }

    /**
     * EditTexts that cannot take focus keep their text but accept no input; the buttons lose their
     * listeners instead.
     */
    private void disableInputFields() {
        phoneEditText.setFocusable(false);

        getSmsButton.setOnClickListener(null);
        smsCodeEditText.setFocusable(false);

        chineseNameEditText.setFocusable(false);
        englishNameEditText.setFocusable(false);

        maleButton.setOnClickListener(null);
        femaleButton.setOnClickListener(null);

        yearEditText.setFocusable(false);
        monthEditText.setFocusable(false);
        dayEditText.setFocusable(false);

        idEditText.setFocusable(false);
        jobEditText.setFocusable(false);
        companyEditText.setFocusable(false);

        provenceEditText.setFocusable(false);
        cityEditText.setFocusable(false);
        districtEditText.setFocusable(false);
        address1EditText.setFocusable(false);
        address2EditText.setFocusable(false);
        zipCodeEditText.setFocusable(false);

        emailEditText.setFocusable(false);
    }

    /**
     * Runs only after fieldsAreValid passes. It sends the phone and code as they now stand in the
     * views, which match userAccount because it was just copied from them.
     */
    private void verifySmsCode() {
        showLoading();

        RequestParams params = new RequestParams();
        params.put("phoneNumber", phoneEditText.getText().toString());
        params.put("smsCode", smsCodeEditText.getText().toString());

        RestClient.get("verifySmsCode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d("RegistrationActivity", "verifySmsCode success: " + response.toString());
                hideLoading();

                // Hides the keyboard before leaving; any view's window token identifies the same
                // window, so emailEditText serves.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

                // Restores the button text and the request limit in case the user comes back to
                // this form.
                resetTimer();

                // Starts this same class with the extra, which onCreate treats as confirmation
                // mode; this instance stays open beneath it.
                Intent goRegistrationConfirmation = new Intent(RegistrationActivity.this, RegistrationActivity.class);
                goRegistrationConfirmation.putExtra("userAccount", userAccount);
                startActivity(goRegistrationConfirmation);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Any failure, a wrong code included, ends with the same toast and leaves the form
                // editable.
                Log.e("RegistrationActivity", "verifySmsCode failure: " + errorResponse);
                hideLoading();

                Toast.makeText(RegistrationActivity.this, "请输入正确验证码", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Sends non-JSON failures to the JSON overload with a null body, so both end in
                // the same toast.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }
}
