/*
 * Holds the fixed name and version of a native library, plus SHA-256 digests for its builds. Other
 * code builds the library file name from these constants and reads the version through getVersion.
 */
package com.taobao.securityjni.soversion;

//----do not need to modify----
public class SoVersion {
	public static final String SOExtraName     = "";                       //so文件名的附加后缀
    public static final String SOFileName      = "SSECeg-1.2.3";         //so文件的名称
    public static final String SOVersion       = "1.2.3";                  //so文件的版本号
    
    /**
     * The forward references are legal because both fields are qualified constant literals, so
     * this yields "lib" + "SSECeg-1.2.3" + "" + ".so" = "libSSECeg-1.2.3.so".
     */
    public static final String SOFile          = SoVersion.SOFileLib + SOFileName + SOExtraName + SoVersion.SOFileSuffix;
    public static final String SOFileSuffix    = ".so";
    public static final String SOFileLib       = "lib";
    
  //通过命令：shasum -a 256 xxx即可获得sha的值
    public static final String[] Sha256DigestFinal = new String[]
    {
            "e8ba9a259e202e9dd1b26056e02c11186af6254c934e030aae3aa6c2544f752c", //armeabi.SO.Key
            "4f4a221aa1ee0d970cc1b6fd4682edc532c689eea2cff13bf63689e33616e52b", //armeabi.SO
            "ebe18410fa15f8e4a1cb8345b14762d4b97ee1718620aad204566c45f2a6f13f", //armeabi-v7a.SO.Key
            "bdaa6e3d1402c433a1abb7e46dc972863578a37349ae02242dd71351fcf2a36e" //armeabi-v7a.SO
    };

    public static String getVersion()
    {
        return  SOVersion;
    }
}
