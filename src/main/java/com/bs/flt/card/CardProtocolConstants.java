/*
 * Shared constants for the card layer: worker states, the what codes that CardCommandThread
 * handles, the Bundle keys that requests and replies use, service identifiers, web-service
 * operation names, sample identity data and field lengths.
 */
package com.bs.flt.card;

public interface CardProtocolConstants {

	/**
	 * Worker states, each with its own value.
	 */
	public static final int	STATE_IDLE = 1;
	public static final int STATE_BUSY = 2;
	
	public static final int KEY_LENGTH = 16;
	
	public static final String ZERO_PIN_8 = "00000000";
	public static final String ZERO_PAD_20 = "00000000000000000000";
	public static final String ZERO_PAD_20_ALT = "00000000000000000000";
	
	/* Commands supported by worker thread */
	public static final int OPCODE_1 = 1;
	/**
	 * OPCODE_2 to OPCODE_5 each read a tag name from KEY_INPUT_0 and call queryValue, connect,
	 * disconnect and setEnabled(true) on the reader, in that order.
	 */
	public static final int OPCODE_2 = 2;
	public static final int OPCODE_3 = 3;
	public static final int OPCODE_4 = 4;
	public static final int OPCODE_5 = 5;
	/**
	 * OPCODE_6 (version) and OPCODE_11 (status) read no input from the request.
	 */
	public static final int OPCODE_6 = 6;
	/**
	 * OPCODE_7 to OPCODE_9 differ only in where their input bytes come from: ARG_KEY_7, ARG_KEY_8
	 * and ARG_KEY_9 in turn.
	 */
	public static final int OPCODE_7 = 7;
	public static final int OPCODE_8 = 8;
	public static final int OPCODE_9 = 9;
	public static final int OPCODE_10 = 10;
	public static final int OPCODE_11 = 11;
	/**
	 * OPCODE_12 sends ARG_KEY_11 bytes and always returns a 20-byte output.
	 */
	public static final int OPCODE_12 = 12;
	/**
	 * Sent back with no data for any what value that CardCommandThread does not handle.
	 */
	public static final int OPCODE_ERROR = 255;
	
	/**
	 * Every handled reply except version and status sets KEY_RESULT_CODE; an exception sets it to
	 * 0xFF00.
	 */
	public static final String KEY_RESULT_CODE = "A0";
	public static final String KEY_RESULT_DATA = "A1";
	
	public static final String ARG_KEY_1 = "1";
	public static final String ARG_KEY_2 = "2";
	public static final String ARG_KEY_3 = "3";
	public static final String ARG_KEY_4 = "4";
	public static final String ARG_KEY_5 = "5";
	/**
	 * ARG_KEY_6 and ARG_KEY_10 are reply keys (the version string and the status string), while
	 * ARG_KEY_7, 8, 9 and 11 hold request byte arrays.
	 */
	public static final String ARG_KEY_6 = "6";
	public static final String ARG_KEY_7 = "7";
	public static final String ARG_KEY_8 = "8";
	public static final String ARG_KEY_9 = "9";
	public static final String ARG_KEY_10 = "10";
	public static final String ARG_KEY_11 = "11";
	
	/**
	 * KEY_INPUT_0 holds the tag name, KEY_INPUT_1 to KEY_INPUT_4 the four strings for sendRecord,
	 * and KEY_INPUT_5 the bytes for OPCODE_10.
	 */
	public static final String KEY_INPUT_0 = "0xF0";
	public static final String KEY_INPUT_1 = "0xF1";
	public static final String KEY_INPUT_2 = "0xF2";
	public static final String KEY_INPUT_3 = "0xF3";
	public static final String KEY_INPUT_4 = "0xF4";
	public static final String KEY_INPUT_5 = "0xF5";
	public static final String KEY_LOAD_CARD_NO = "LOAD_CARD_NO";
	public static final String KEY_LOAD_FEE = "LOAD_FEE";
	
	public static final String APP_NAME_DEMO = "ezGoDemo";

	public static final String PACKAGE_NAME = "com.zjtech.cep";	//应用包名
	public static final String SERVICE_NAME = "ezGoService";	//服务名
	
	public static final String TEST_CODE_0001 = "0001";
	public static final String WS_NAMESPACE = "http://www.gemalto.com/VCManagementWS/";	//VC中心webservice命名空间
	public static final String WS_ENDPOINT_URL = "http://203.0.113.10:60043/VCSWSConnectorPort/appWS?wsdl";	//VC中心webservice地址
	public static final String OP_ENROLLMENT = "enrollment"; // VC卡应用注册接口命令
	public static final String OP_APPLY_VC = "applyVc";	//VC卡虚拟卡申办接口命令
	public static final String VERSION_STRING = "1.0"; //VC卡版本-注册
	public static final String DEFAULT_PIN = "000000"; //默认PIN码
	public static final String SAMPLE_NAME_1 = "ZhangSan";//默认姓名1
	public static final String SAMPLE_ID_1 = "000000199001010001";//默认身份证1
	public static final String SAMPLE_PHONE_1 = "13500000001";//默认电话1
	public static final String SAMPLE_CODE_2 = "000001";
	public static final String SAMPLE_NAME_2 = "LiSi";//默认姓名2
	public static final String SAMPLE_ID_2 = "000000190401010002";//默认身份证2
	public static final String SAMPLE_PHONE_2 = "13500000002";//默认电话2
	public static final String TAG_5C = "5C";
	public static final String TAG_5B = "5B";
	public static final String TAG_5D = "5D";
	public static final int LEN_3 = 3;
	public static final int LEN_6_A = 6;
	public static final int LEN_15 = 15; //身份证长度
	public static final int LEN_18 = 18; //身份证长度
	public static final int LEN_11 = 11; //电话号码长度
	public static final int LEN_6_B = 6;
}
