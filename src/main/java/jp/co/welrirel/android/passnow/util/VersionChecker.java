/*
 * Turns version strings into numbers and compares a peer's version with this app's. Two formats
 * are recognized: any string containing a dot, and exactly six digits. parseVersionCode keeps only
 * the major part, which is the text before the first dot or the first two digits, and gives 1 for
 * anything unreadable or not above 1. toVersionNumber instead packs major, minor and patch into
 * one number and gives 0 on failure. compareVersion and formatVersion both rely on
 * parseVersionCode.
 */
package jp.co.welrirel.android.passnow.util;

import android.app.Application;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welrirel.android.passnow.PassnowApplication;

/**
 * バージョンチェック用のクラス
 */
public class VersionChecker {
    PassnowApplication app = null;

    /**
     * バージョンのチェックに必要なプロパティの取得を行う
     * @param context
     */
    public VersionChecker(Context context) {
        if(context != null) {
            Application appContext = (Application) context.getApplicationContext();
            if(appContext instanceof PassnowApplication){
                app = (PassnowApplication) appContext;
            }
        }
    }
    /**
     * 現在のパッケージのバージョンコードを取得する
     *
     * @return VersionCode
     */
    int currentVersionCode() {
        // 1 is the same value that parsing gives for an unreadable string, so without a
        // PassnowApplication an unreadable peer version compares as SAME_VERSION.
        int ver = 1;

        if (app != null) {
            // applicationクラスからVersionCodeを取得する
            String myVersion = app.getVersionCodeString();
            ver = parseVersionCode(myVersion);
        }
        return ver;
    }
    /**
     * 指定したバージョン文字列からバージョンコードを数値に変換して返す
     *
     * ドット区切りの形式と6桁の数字の形式のどちらにも対応する。
     *
     * @param versionCode
     * @return int VersionCode
     */
    public int parseVersionCode(String versionCode) {
        // ドット区切りのバージョン形式の場合
        if (isDottedVersion(versionCode)) {
            // The dotted check comes first; a six-digit string has no dot, so only one branch can
            // match.
            return parseMajorVersion(versionCode);
        }
        // 6桁の数字のバージョン形式の場合
        else if (isCompactVersion(versionCode)) {
            // Example: "020103" goes here and gives "02", which is 2.
            return parseLegacyVersion(versionCode);
        }
        // バージョン形式出ない場合（000000,0.0.0）
        else {
            // とりあえず最小のバージョンを返す
            return 1;
        }
    }
    /**
     * ドット区切りのバージョン文字列の先頭の数値をバージョンコードとして取得する
     *
     * @param versionCode
     * @return
     */
    int parseMajorVersion(String versionCode) {
        if(versionCode != null){
            // 通常はvar_code = 1を返す
            int ver = 1;
            // 先頭の文字列を取得
            String majorText = ""; // 文字列
            try {
                // 先頭の文字列を抽出し、数値に変換する
                majorText = versionCode.substring(0, versionCode.indexOf("."));
                // Example: "3.2.1" gives "3", which is 3. "1.0.0" and "0.5" end at 1 because only
                // values above 1 are returned.
                ver = Integer.parseInt(majorText);

                // 数値がバージョンコードとして正しい場合
                if (ver > 1) {
                    // 数値
                    return ver;
                }
            } catch (IndexOutOfBoundsException e) {
                return 1;
            } catch (NumberFormatException e) {
                return 1;
            }
        }
        // バージョン値がなければ最小値
        return 1;
    }
    /**
     * 6桁の数字形式のバージョンコードを数値に変換する
     *
     * @param versionCode
     * @return
     */
    int parseLegacyVersion(String versionCode) {
        if(versionCode != null){
            // 通常はvar_code = 1を返す
            int ver = 1;
            // 先頭2桁の文字列を取得
            String majorText = ""; // 2桁の文字列
            try {
                // 先頭2桁の文字列を抽出し、数値に変換する
                majorText = versionCode.substring(0, 2);
                // Example: "030201" gives "03", parsed as 3; "010000" gives 1.
                ver = Integer.parseInt(majorText);

                // 数値がバージョンコードとして正しい場合
                if (ver > 1) {
                    // 数値
                    return ver;
                }
            } catch (IndexOutOfBoundsException e) {
                return 1;
            } catch (NumberFormatException e) {
                return 1;
            }
        }
        // バージョン値がなければ最小値
        return 1;
    }
    /**
     * バージョン文字列をパースして数値に変換する
     *
     * @param versionCode
     * @return 数値
     */
    public int toVersionNumber(String versionCode){
        // 通常はver = 0を返す
        int ver = 0;
        // ドット区切りのバージョン形式の場合
        if (isDottedVersion(versionCode)) {
            return parseDottedVersion(versionCode);
        }
        // 6桁の数字のバージョン形式の場合
        else if (isCompactVersion(versionCode)) {
            return parseCompactVersion(versionCode);
        }
        // バージョン形式出ない場合（000000,0.0.0）
        else {
            // とりあえず最小のバージョンを返す
            return ver;
        }
    }
    /**
     * ドットがはいったバージョンコードをパースして数値に変換する
     *
     * @param versionCode
     * @return
     */
    int parseDottedVersion(String versionCode) {
        // メジャーバージョン
        int major = 0;
        int minor = 0;
        int patch = 0;
        // 共通文字列
        String tmpStr = "";
        try {
            tmpStr = "";
            // Splits at the first two dots and clamps each part to at most 99. A negative part, a
            // missing second dot or any non-numeric part, including "3.4" after the second dot,
            // gives 0.
            if (versionCode != null) {

                //　メジャーバージョン全長
                tmpStr = versionCode.substring(0, versionCode.indexOf("."));
                if(Integer.parseInt(tmpStr) < 0) return 0;
                //　メジャーバージョンを切り取る
                major = (Integer.parseInt(tmpStr) > 99) ? 99 : Integer.parseInt(tmpStr);

                // マイナーバージョン全長
                versionCode = versionCode.substring(tmpStr.length() + 1);
                // What follows the first dot must contain another dot; otherwise indexOf gives -1,
                // substring throws and the result is 0.
                tmpStr = versionCode.substring(0, versionCode.indexOf("."));
                if(Integer.parseInt(tmpStr) < 0) return 0;
                minor = (Integer.parseInt(tmpStr) > 99) ? 99 : Integer.parseInt(tmpStr);
                //　パッチバージョン全長
                versionCode = versionCode.substring(tmpStr.length() + 1);
                tmpStr = versionCode;
                if(Integer.parseInt(tmpStr) < 0) return 0;
                patch = (Integer.parseInt(tmpStr) > 99) ? 99 : Integer.parseInt(tmpStr);
                // 数値がバージョンコードとして正しい場合
                int ver = (100 * major) + minor;
                // The result is major*10000 + minor*100 + patch. Example: "2.10.3" gives 21003,
                // and "1.150.0" clamps minor to 99, giving 19900. "0.0.0" packs to 0 and returns
                // 0.
                ver = (100 * ver) + patch;
                if (ver > 0) {
                    // 数値
                    return ver;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return 0;
        } catch (NumberFormatException e) {
            return 0;
        }
        // バージョン値がなければ最小値
        return 0;
    }
    /**
     * ドットのはいってない文字列のバージョンコードをパースして数値へ変換する
     *
     * @param versionCode
     * @return
     */
    int parseCompactVersion(String versionCode) {
        if(versionCode != null){
            // 通常はvar_code = 0を返す
            int ver = 0;
            // 先頭6桁の文字列を取得
            String digits = ""; // 6桁の文字列
            try {
                // 先頭6桁の文字列を抽出し、数値に変換する
                digits = versionCode.substring(0, 6);
                // Example: "020103" parses to 20103, the same number parseDottedVersion gives for
                // "2.1.3", so both formats share one scale.
                ver = Integer.parseInt(digits);

                // 数値がバージョンコードとして正しい場合
                if (ver > 0) {
                    // 数値
                    return ver;
                }
            } catch (IndexOutOfBoundsException e) {
                return 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        // バージョン値がなければ最小値
        return 0;
    }

    /**
     * ドットがはいったサポータバージョンの判定を行う
     *
     * @param versionCode
     * @return
     */
    public boolean isDottedVersion(String versionCode) {
        String majorText = ""; // 文字列

        try {
            // Any string containing a dot counts, such as ".5" or "a.b". Without a dot, indexOf
            // gives -1, substring throws and the result is false.
            if (versionCode != null) {
                //　メジャーバージョンを切り取る
                majorText = versionCode.substring(0, versionCode.indexOf("."));
                //　正確にメジャーバージョンが取得できているならtrue
                if (majorText != null) {
                    return true;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        return false;
    }

    /**
     * ドットがはいっていない文字列　サポータバージョンの判定を行う
     *
     * @param versionCode
     * @return
     */
    public boolean isCompactVersion(String versionCode) {
        try {
            if (versionCode != null) {
                // Exactly six ASCII digits match; "12345" and "1234567" do not.
                Pattern p = Pattern.compile("^[0-9]{6}$");
                Matcher m = p.matcher(versionCode);
                //　6桁の数字であればtrue
                if (m.find()) {
                    return true;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
        return false;
    }
    /**
     * 6桁の数字形式のバージョンコードをドット区切りにフォーマットする
     *
     * @param org
     * @return
     */
    public String formatVersion(String org){
        // Only six-digit strings are formatted; any other string gives null. Major comes from
        // parseVersionCode and so is at least 1, while minor and patch are the next digit pairs
        // without leading zeros. Example: "020103" gives "2.1.3", and "000005" gives "1.0.5".
        String result = null;

        if(isCompactVersion(org)){
            int major = parseVersionCode(org);

            int minor = 0;
            try {
                minor = Integer.valueOf(org.substring(2,4));
            }catch(NumberFormatException e){
            }

            int patch = 0;
            try {
                patch = Integer.valueOf(org.substring(4,6));
            }catch(NumberFormatException e){
            }

            result = String.format("%d.%d.%d", Integer.valueOf(major), Integer.valueOf(minor), Integer.valueOf(patch));
        }
        return result;
    }
    /**
     * 指定したバージョン文字列との新旧を比較する
     *
     * @param pairVersionCode
     * @return
     */
    public VersionResult compareVersion(String pairVersionCode) {
        // 比較結果
        VersionResult result = VersionResult.FAILED;
        // 相手のバージョンコード
        int in = parseVersionCode(pairVersionCode);
        // 自分のバージョンコード
        int my = currentVersionCode();
        // バージョンが一致する場合
        if (in == my) {
            // Only major parts are compared, so a peer at "2.9.9" and this app at "2.0.0" both
            // give 2 and end here.
            result = VersionResult.SAME_VERSION;
        }
        // 対向機器の方が、新しい場合
        else if (in > my) {
            // Example: a peer at "030000" gives 3, which is above this app's 2.
            result = VersionResult.PAIRDEVICE_UPPER;
        }
        // 自機の方が、新しい場合
        else if (my > in) {
            result = VersionResult.MYDEVICE_UPPER;
        }
        return result;
    }
}
