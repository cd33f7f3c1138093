// Stand-in for the JMessage SDK's UserInfo: a user's profile. A client gets a copy; the stand-in
// IM service keeps the account's own, changed one field at a time.
package cn.jpush.im.android.api.model;

public class UserInfo {

    public enum Field {
        nickname, gender, signature
    }

    public enum Gender {
        female, male
    }

    private final String userName;
    private String nickname;
    private String signature;
    private Gender gender;

    UserInfo(String userName) {
        this.userName = userName;
    }

    UserInfo copy() {
        UserInfo copy = new UserInfo(userName);
        copy.nickname = nickname;
        copy.signature = signature;
        copy.gender = gender;
        return copy;
    }

    /** Takes one field over from another profile. */
    void update(Field field, UserInfo from) {
        switch (field) {
            case nickname:
                nickname = from.nickname;
                break;
            case gender:
                gender = from.gender;
                break;
            case signature:
                signature = from.signature;
                break;
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    /** The stand-in service keeps no avatars. */
    public String getAvatar() {
        return null;
    }
}
