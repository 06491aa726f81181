/*
 * Holds a user's registration fields as strings, checks them before submission, and saves one user
 * as the device's signed-in account. Saving and Parcel transport both go through one fixed-order
 * string array: toArray writes the seventeen fields in an order the private array constructor
 * reads back by index, so adding or moving a field means changing both together. The saved form is
 * that array as a JSON array string in SharedPreferences.
 */
package com.garmerel.circus.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garmerel.circus.utils.Strings;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;

/**
 * The registration details of a user; the signed-in user is kept in SharedPreferences by
 * saveAsCurrentUser. isMale is "1" or "0", and the birthday is "year-month-day" as the form builds
 * it.
 */
public class UserAccount implements Parcelable {

    /**
     * currentUser and saveAsCurrentUser must use this same file and key, or a saved user would
     * never be found.
     */
    private static final String PREFERENCES = "userAccount";
    private static final String CURRENT_USER = "currentUser";

    /**
     * The first field that fails, in the order the registration form shows them, or NoError.
     */
    public enum UserAccountError {
        /**
         * isAvailableForSubmission returns only the earliest failing field, so a form with several
         * empty fields reports just one error; userId and isMale have no entry and are not
         * checked.
         */
        NoError, InvalidPhoneNumber, InvalidSmsCode, InvalidChineseName, InvalidEngName, InvalidBirthday, InvalidIdCardNumber, InvalidJob, InvalidCompany, InvalidProvence, InvalidCity, InvalidDistrict, InvalidAddr1, InvalidAddr2, InvalidZipCode, InvalidEmail
    }

    private String userId;
    private String phoneNumber;
    private String smsCode;
    private String chineseName;
    private String engName;
    private String isMale;
    private String birthday;
    private String idCardNumber;
    private String job;
    private String company;
    private String provence;
    private String city;
    private String district;
    private String addr1;
    private String addr2;
    private String zipCode;
    private String email;

    public UserAccount() {}

    /**
     * Values in the order of toArray.
     */
    private UserAccount(String[] values) {
        // Reads indexes 0 to 16 without checking the length: a shorter array throws
        // ArrayIndexOutOfBoundsException and extra entries are ignored.
        this.userId = values[0];
        this.phoneNumber = values[1];
        this.smsCode = values[2];
        this.chineseName = values[3];
        this.engName = values[4];
        this.isMale = values[5];
        this.birthday = values[6];
        this.idCardNumber = values[7];
        this.job = values[8];
        this.company = values[9];
        this.provence = values[10];
        this.city = values[11];
        this.district = values[12];
        this.addr1 = values[13];
        this.addr2 = values[14];
        this.zipCode = values[15];
        this.email = values[16];
    }

    private String[] toArray() {
        // This index order is the storage and Parcel format: userId at 0, phoneNumber at 1, on to
        // email at 16; null fields stay null in the array.
        return new String[]{userId, phoneNumber, smsCode, chineseName, engName, isMale, birthday, idCardNumber, job, company, provence, city, district, addr1, addr2, zipCode, email};
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setChineseName(String chineseName) {
        this.chineseName = chineseName;
    }

    public String getChineseName() {
        return chineseName;
    }

    public void setEngName(String engName) {
        this.engName = engName;
    }

    public String getEngName() {
        return engName;
    }

    public void setIsMale(String isMale) {
        this.isMale = isMale;
    }

    public String getIsMale() {
        return isMale;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getJob() {
        return job;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getCompany() {
        return company;
    }

    public void setProvence(String provence) {
        this.provence = provence;
    }

    public String getProvence() {
        return provence;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDistrict() {
        return district;
    }

    public void setAddr1(String addr1) {
        this.addr1 = addr1;
    }

    public String getAddr1() {
        return addr1;
    }

    public void setAddr2(String addr2) {
        this.addr2 = addr2;
    }

    public String getAddr2() {
        return addr2;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public UserAccountError isAvailableForSubmission() {
        // Each check returns at once, so an account with a blank smsCode and a blank email yields
        // InvalidSmsCode.
        if (isBlank(phoneNumber)) return UserAccountError.InvalidPhoneNumber;
        if (isBlank(smsCode)) return UserAccountError.InvalidSmsCode;
        if (isBlank(chineseName)) return UserAccountError.InvalidChineseName;
        if (isBlank(engName)) return UserAccountError.InvalidEngName;
        // String.matches must cover the whole value: "2000-1-5" passes while "2000/1/5" or
        // "2000-1" fail; any digit counts are accepted.
        if (isBlank(birthday) || !birthday.matches("\\d+-\\d+-\\d+")) return UserAccountError.InvalidBirthday;
        if (isBlank(idCardNumber)) return UserAccountError.InvalidIdCardNumber;
        if (isBlank(job)) return UserAccountError.InvalidJob;
        if (isBlank(company)) return UserAccountError.InvalidCompany;
        if (isBlank(provence)) return UserAccountError.InvalidProvence;
        if (isBlank(city)) return UserAccountError.InvalidCity;
        if (isBlank(district)) return UserAccountError.InvalidDistrict;
        if (isBlank(addr1)) return UserAccountError.InvalidAddr1;
        if (isBlank(addr2)) return UserAccountError.InvalidAddr2;
        if (isBlank(zipCode)) return UserAccountError.InvalidZipCode;
        // isEmailValid is only reached for a non-blank email, so it never sees null here.
        if (isBlank(email) || !Strings.isEmailValid(email)) return UserAccountError.InvalidEmail;
        return UserAccountError.NoError;
    }

    private static boolean isBlank(String value) {
        // null is blank, and so is a value of only whitespace, because trim runs before the
        // emptiness check.
        return value == null || value.trim().isEmpty();
    }

    /**
     * The saved user, or null when nobody has registered on this device.
     */
    public static UserAccount currentUser(Context context) {
        String saved = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(CURRENT_USER, null);
        // getString returns the given default null when the key is missing, which means nobody has
        // been saved.
        if (saved == null) return null;
        try {
            JSONArray array = new JSONArray(saved);
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++)
                values[i] = array.isNull(i) ? null : array.getString(i);
            return new UserAccount(values);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void saveAsCurrentUser(Context context, UserAccount userAccount) {
        // JSONArray keeps the list's order and stores null fields as JSON null, which currentUser
        // reads back as null.
        String saved = new JSONArray(Arrays.asList(userAccount.toArray())).toString();
        // apply writes to disk later but updates the in-memory preferences at once, so a
        // currentUser call right after sees this user.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(CURRENT_USER, saved).apply();
    }

    //region Parcelable methods
    public static final Creator<UserAccount> CREATOR = new Creator<UserAccount>() {
        @Override
        public UserAccount createFromParcel(Parcel in) {
            // Reads the array written by writeToParcel; both sides depend on toArray's order.
            return new UserAccount(in.createStringArray());
        }
        @Override
        public UserAccount[] newArray(int size) {
            return new UserAccount[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole account goes as one string array, the same shape the saved JSON uses.
        dest.writeStringArray(toArray());
    }
    //endregion
}
