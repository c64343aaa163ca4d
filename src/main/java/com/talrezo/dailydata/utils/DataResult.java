package com.talrezo.dailydata.utils;

public class DataResult {
    
    final public static int RESULT_SUCCESS = 0; //操作成功
    final public static int RESULT_TOKEN_GET_FAILED = 0x1001;   //token获取失败
    final public static int RESULT_DB_OPEN_FAILED = 0x1000; //打开数据库失败
    final public static int RESULT_NO_RECORD = 0x1002;    //数据库没有数据
    final public static int RESULT_REPEAT_RECORD = 0x1004;  //数据库已有
    public final static  int RESULT_NO_USER= 4099;
    /**
     * 4099 is 0x1003 and 4101 is 0x1005, one past RESULT_REPEAT_RECORD.
     */
    public final static int RESULT_PARAMETER_ERROR =4101;
}
