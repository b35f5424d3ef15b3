/*
 * Declares the Java side of a native voice detection and recognition library. The library is
 * loaded once when the class is initialized. Instances expose native methods to set up and tear
 * down a session, feed 16-bit audio samples, poll for detection and read back results. Integer
 * constants name status codes, detection states, sample formats and parameter ids. The class has
 * no instance fields, so any state between calls lives behind the native methods.
 */
package cn.zalravan.libtmfe.test;

public final class JNI {
	
	static {
        // Runs once, the first time the class is used. It loads the library by a full path built
        // from AppState.dataDir plus the file name. If the file is missing or cannot be loaded, an
        // error is thrown, class initialization fails, and every later use of JNI fails with it.
        System.load(com.baidu.input.pub.AppState.dataDir+"tmfe30");
    }
	
	public static final String DEBUG_TAG = "lzk_debug";
	
	public static final String TAG = "lzk";
	
	// Vad
    public final static int MFE_SUCCESS = 0;
    /**
     * Detection-side status codes are zero for success and negative for each failure; the gaps
     * between the values are not assigned here.
     */
    public final static int MFE_ERROR_UNKNOWN = -100; //未知错误
    public final static int MFE_STATE_ERR = -102;     //MFE状态错误
    public final static int MFE_POINTER_ERR = -103;   //空指针传入
    public final static int MFE_MEMALLOC_ERR = -107;  //内存分配错误
    public final static int MFE_PARAMRANGE_ERR = -109;//参数的范围错误
    public final static int MFE_SEND_TOOMORE_DATA_ONCE = -118; //一次传入vad的数据量过大
    public final static int MFE_VAD_INIT_ERROR = -120; // vad句柄初始化失败
    
    //MFE状态
    public final static int MFE_DETECT_NO_VOICE = 0;    //没有语音
    /**
     * Detection states occupy 0 to 5 and do not overlap the negative status codes above.
     */
    public final static int MFE_DETECT_VOICE_START = 1; //语音开始
    public final static int MFE_DETECT_VOICE_END = 2;   //语音结束
    public final static int MFE_DETECT_NO_INPUT = 3;    //没有输入
    public final static int MFE_DETECT_VOICE_SHORT = 4; //语音短
    public final static int MFE_DETECT_VOICE_LONG = 5;  //语音长
    
    //采样格式
    public final static int MFE_FORMAT_BV32_8K     = 0;
    /**
     * Each 16 kHz format code is the matching 8 kHz code plus 4, for example PCM 1 becomes 5 and
     * ADPCM 2 becomes 6; value 3 is not assigned.
     */
    public final static int MFE_FORMAT_PCM_8K       = 1;
    public final static int MFE_FORMAT_ADPCM_8K     = 2;
    public final static int MFE_FORMAT_BV32_16K    = 4;
    public final static int MFE_FORMAT_PCM_16K      = 5;
    public final static int MFE_FORMAT_ADPCM_16K    = 6;
    
    /**
     * Every native method here is an instance method, so a JNI object must exist before calling
     * it, even though the class keeps no fields.
     */
    public native  void    mfeSetLogLevel(int InputVal);
    
    public native  int     mfeInit(int VadPessiCoeff, int vadFrameInfo);
    public native  int     mfeExit();
    
    public native  int     mfeOpen();
    public native  int     mfeStart();
    public native  int     mfeStop();
    public native  int     mfeClose();
    
    public native  int     mfeEnableNoiseDetection(boolean bEnable);
    
    public native  int     mfeSendData(short AudioData[], int DataLen);
    public native  int     mfeDetect();
    public native  int     mfeGetCallbackData(byte CallbackData[], int DataLen);
    
    public native  int     mfeGetEndFrame();
    public native  int     mfeGetStartFrame();
    public native  int     mfePutCvn(byte Data);
    
    public native  int     mfeGetParam(int ParamId);
    public native  int     mfeSetParam(int ParamId, int ParamValue);
    
    // Rec
    public static final int NO_ERR = 0;				// 无错误
    /**
     * The general error (2) and parameter error (1) are positive, while the specific recognition
     * failures count down from -1 to -6.
     */
    public static final int ERR_FAIL = 2;			// 一般错误
    public static final int ERR_PARAM = 1;			// 参数错误
    public static final int ERR_IN_DECODER = -6;	// 解码器错误
    public static final int ERR_SPEECH_IN_SILENCE = -5;	// 语音处于静音中
    public static final int ERR_REC_NO_RESULT = -4;	// 无结果
    public static final int ERR_SPEECH_TOO_LONG = -3;	// 语音时间过长
    public static final int ERR_SPEECH_TOO_LITTLE = -2;	// 语音时间过短
    public static final int ERR_REC_TIMEOUT = -1;	// 语音识别超时
    
    /**
     * These codes continue the negative range from -11 to -19, so they never collide with the -1
     * to -6 codes above.
     */
    public static final int ERR_FORMAT_UNKNOWN = -11;
    public static final int ERR_CONNECT = -12;
    public static final int ERR_RECORD = -13; //录音错误
    public static final int ERR_RECORD_TOO_SHORT = -14;
    public static final int ERR_RECORD_TOO_LONG = -15;
    public static final int ERR_PARSE_JSON = -16;
    public static final int ERR_NO_NET = -17;
    public static final int ERR_WAIT_TIMEOUT = -18; //等待超时
    public static final int ERR_NO_VOICE = -19;  //没有声音
	
    /**
     * Parameter ids run from 1 to 10 with no gaps.
     */
    public static final int PARAM_MAX_WAIT_DURATION = 1; // 最长等待时间
    public static final int PARAM_MAX_SP_DURATION = 2; // 语音最长时间
    public static final int PARAM_MAX_SP_PAUSE = 3; // 语音最长停顿
    public static final int PARAM_MIN_SP_DURATION = 4; // 语音最短时间
    public static final int PARAM_SLEEP_TIMEOUT = 5; // 休眠超时
    public static final int PARAM_ENERGY_THRESHOLD_SP = 6; // 语音开始检测阈值
    public static final int PARAM_ENERGY_THRESHOLD_EP = 7; // 语音结束检测阈值
    public static final int PARAM_OFFSET = 8; // 偏移
    public static final int PARAM_SPEECH_END = 9; // 语音结束
    public static final int PARAM_SPEECH_MODE = 10; // 语音模式

}
