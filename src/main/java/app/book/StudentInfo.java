/*
 * Holds one student's profile as strings plus an optional avatar bitmap. It is filled through the
 * eight-string constructor or the setters and can copy the text fields from another profile.
 * isComplete checks that the six core fields are filled. toJson writes the profile out, using the
 * keys s_id and integral_name for the id and integral name.
 */
package app.book;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class StudentInfo {
    private String realname;
    private String avatarUrl;
    private String nickname;
    private String school;
    private String department;
    private String profession;
    private String sId;
    private String integralName;
    private Bitmap imageBitmap;

    public StudentInfo(){}

    // Expects realname, nickname, school, profession, department, s_id, avatar url, integral name
    public StudentInfo(String... values) {
        // Any other count, such as two strings, leaves every field null, and isComplete would then
        // throw.
        if(values.length == 8) {
            this.realname = values[0];
            this.nickname = values[1];
            this.school = values[2];
            this.profession = values[3];
            this.department = values[4];
            this.sId = values[5];
            this.avatarUrl = values[6];
            this.integralName = values[7];
        }
    }

    public void setIntegralName(String integralName) {
        this.integralName = integralName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getRealname() {
        return realname;
    }

    public String getSchool() {
        return school;
    }

    public String getDepartment() {
        return department;
    }

    public String getSId() {
        return sId;
    }

    public String getProfession() {
        return profession;
    }

    public String getNickname() {
        return nickname;
    }

    public String getIntegralName() {
        return integralName;
    }

    /**
     * Copies everything except avatarUrl and imageBitmap.
     */
    public void copyFrom(StudentInfo stu) {
        // stu must not be null. Each field is overwritten even when stu holds null there, so a
        // null school on stu clears this one.
        realname = stu.getRealname();
        nickname = stu.getNickname();
        school = stu.getSchool();
        department = stu.getDepartment();
        profession = stu.getProfession();
        sId = stu.getSId();
        integralName = stu.getIntegralName();
    }

    public boolean isComplete() {
        // An empty string counts as missing, and a null field throws. avatarUrl and integralName
        // are not checked.
        if (realname.equals("") || nickname.equals("") ||
                school.equals("") || profession.equals("") ||
                department.equals("") || sId.equals("")) {
            return  false;
        }
        return true;
    }

    public String toJson() {
        JSONObject jsonObject = null;
        try {
            // jsonObject is set before the first put, so the toString below is not reached with
            // null.
            jsonObject = new JSONObject();
            // org.json drops a key whose value is null. For example, a null nickname leaves no
            // "nickname" key. avatarUrl is never written.
            jsonObject.put("realname", realname);
            jsonObject.put("nickname", nickname);
            jsonObject.put("school", school);
            jsonObject.put("department", department);
            jsonObject.put("profession", profession);
            jsonObject.put("s_id", sId);
            // Android's JSONObject writes a value of a type it does not know through its toString
            // text, so a non-null bitmap appears as that text, not as image data.
            jsonObject.put("imageBitmap", imageBitmap);
            jsonObject.put("integral_name", integralName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setSId(String s_id) {
        this.sId = s_id;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
