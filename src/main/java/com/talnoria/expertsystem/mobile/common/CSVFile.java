/*
 * Loads line-based, comma-separated text from app assets or the file system into string lists,
 * then answers lookups by splitting stored lines on commas when asked. Each constructor opens an
 * input stream, hands it to one loader picked by its arguments, and closes the stream in a finally
 * block. Loaders drop blank lines and, except the data-record loader, any line containing '#'.
 * Most lists are static, so what one instance loads is seen by every instance; several loaders
 * keep the first load, while the parameter list is cleared and refilled by each parameter load.
 * The four code-check lists are per instance, so getCheckCodes returns filled arrays only on an
 * instance built with a code-check type.
 */
package com.talnoria.expertsystem.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.data.CheckCodeData;
import com.talnoria.expertsystem.mobile.data.HostTypeParameter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Instances mostly act as throwaway loaders: the constructor does the reading, and later queries
 * read back the shared static lists or this instance's code-check lists.
 */
public class CSVFile {
	/**
	 * Positions passed to getCheckCodes; 0 to 3 select the DF, ER, LER and RF code-check lists,
	 * and any other value makes it return null.
	 */
	public static final int TYPE_CODE_DF = 0;
	public static final int TYPE_CODE_ER = 1;
	public static final int TYPE_CODE_LER = 2;
	public static final int TYPE_CODE_RF = 3;

	/**
	 * Values for the errorType argument of the four-argument constructor; each one selects a
	 * branch, and a value that matches none opens nothing and loads nothing.
	 */
	public static final String TYPE_ERROR = "error";
	public static final String TYPE_IBL6_ERROR = "error_ibl6";
	public static final String TYPE_LICENCE = "licence";
	public static final String TYPE_PRIVACY = "privacy";
	public static final String TYPE_ELECTRIC_TROUBLE = "electric_trouble";
	public static final String TYPE_SELF_STUDY_TROUBLE = "self_study_trouble";
	public static final String HOST_TYPE = "host_type";
	public static final String TYPE_INTELLIGENT_HELP = "intelligent_help";
	public static final String TYPE_DRIVER_FAULT = "driver_fault";
	public static final String TYPE_TROUBLE_SHOOTING = "trouble_shooting";
	public static final String TYPE_IBL6_HELP = "help";
	public static final String TYPE_CODE_CHECK = "code_check";
	public static final String TYPE_CODE_CHECK_EN = "code_check_en";
	
	/**
	 * String.split treats this as a regex and drops trailing empty fields, so a row ending in
	 * empty columns yields a shorter array than its column count.
	 */
	public static final String SPLIT_CHAR = ",";
	/**
	 * Value in COMMON_USE_TYPE_COLUMN that marks a parameter row for getCommonUseList.
	 */
	private static final String COMMON_USE_KEY = "1";

	/**
	 * Loaders test with contains, so a '#' anywhere in a line drops the whole line, not only at
	 * its start.
	 */
	private static final String COMMENT_CHAR = "#";
	/**
	 * Public and static, so other classes can read or change these lists directly; they are filled
	 * once and reused by later instances.
	 */
	public static ArrayList<String> mErrorData = new ArrayList<String>();
	public static ArrayList<String> mDriverFaultData = new ArrayList<String>();
	private static ArrayList<String> mElecTroubleData = new ArrayList<String>();
	private static ArrayList<String> mSelfStudyTroubleData = new ArrayList<String>();
	private static ArrayList<String> mHostTypeData = new ArrayList<String>();
	// 咨询
	private static ArrayList<String> mHelpData = new ArrayList<String>();
	// 智能助手
	private static ArrayList<String> mIntelligentHelpData = new ArrayList<String>();
	// 使用常见 ：错误信息说明
	private static ArrayList<String> mIbl6Error = new ArrayList<String>();
	// DF
	private ArrayList<String> mDFCodeCheck = new ArrayList<String>();
	// ER
	private ArrayList<String> mERCodeCheck = new ArrayList<String>();
	// LER
	private ArrayList<String> mLERCodeCheck = new ArrayList<String>();
	// RF
	private ArrayList<String> mRFCodeCheck = new ArrayList<String>();
	/**
	 * Replaced by a new builder before each licence or privacy load, so reloading does not append
	 * the text a second time.
	 */
	private static StringBuilder mLicenceData = new StringBuilder();
	private static StringBuilder mPrivacyData = new StringBuilder();
	/**
	 * Shared parameter rows read by every parameter query, getData and getRowCount; the latest
	 * parameter load decides their contents.
	 */
	private static List<String> mParametersData = new ArrayList<String>();

	/**
	 * Set by a constructor just before its loader runs; the loader wraps it in a reader, and the
	 * constructor's finally block closes it again.
	 */
	private InputStream mInputStream;
	private BufferedReader mBufferedreader;

	/**
	 * Zero-based column indexes into a split parameter row: 9 holds the parameter code, 12 the
	 * common-use flag, 13 the group number and 0 the id.
	 */
	private static final int PARAMETER_CODE_COLUMN = 9;
	private static final int COMMON_USE_TYPE_COLUMN = 12;
	private static final int GROUP_TYPE_COLUMN = 13;
	private static final int PARAMETER_ID_COLUMN = 0;

	/**
	 * Loads a parameter asset into the shared list; if the asset cannot be opened, the loader
	 * never runs and the previous rows stay in place.
	 */
	public CSVFile(AssetManager asset, String filePath) {
		try {
			mInputStream = asset.open(filePath);
			getParametersData();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * With isMotor false, rows go through getDataRecordData, which keeps lines containing '#';
	 * with true, the load is delegated so that '#' lines are dropped.
	 */
	public CSVFile(AssetManager asset, String filePath, boolean isMotor) {
		if (!isMotor) {
			try {
				mInputStream = asset.open(filePath);
				getDataRecordData();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (mInputStream != null) {
					try {
						mInputStream.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// The temporary instance is discarded; its only effect is refilling the static
			// mParametersData, which this instance then reads as well.
			CSVFile tempCSVFile = new CSVFile(asset, filePath);
		}

	}

	/**
	 * Same as the asset constructor, but reads from a file system path.
	 */
	public CSVFile(String filePath) {
		try {
			mInputStream = new FileInputStream(filePath);
			getParametersData();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returning early from an already-filled branch still runs the finally block; mInputStream is
	 * then null, so nothing is closed. The help, intelligent-help and error_ibl6 branches have no
	 * such check, so they open the asset even when their loader will return without reading.
	 */
	public CSVFile(final String errorType, final AssetManager asset,
			final String filePath, final String patternName) {
		try {
			if (TYPE_DRIVER_FAULT.equals(errorType)) {
				if (mDriverFaultData.size() > 0) {
					return;
				}
				// Builds "data_pattern/<pattern>/<pattern><filePath>", so filePath must carry its
				// own suffix; for example pattern "A" and filePath "_x.txt" give
				// "data_pattern/A/A_x.txt".
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + filePath);
				getDriverFaultData();
			} else if (TYPE_ERROR.equals(errorType)) {
				if (mErrorData.size() > 0) {
					return;
				}
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + filePath);
				getErrorData();
			} else if (TYPE_CODE_CHECK.equals(errorType)) {
				// Reads four files in a fixed order, DF, ER, LER then RF. If one cannot be opened
				// or read, the IOException skips the rest, leaving those lists empty on this
				// instance.
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_DF_" + Definition.LANGUAGE_TAG
						+ ".txt");
				fillCodeCheckData(mDFCodeCheck);
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_ER_" + Definition.LANGUAGE_TAG
						+ ".txt");
				fillCodeCheckData(mERCodeCheck);
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_LER_" + Definition.LANGUAGE_TAG
						+ ".txt");
				fillCodeCheckData(mLERCodeCheck);
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_RF_" + Definition.LANGUAGE_TAG
						+ ".txt");
				fillCodeCheckData(mRFCodeCheck);
			} else if (TYPE_CODE_CHECK_EN.equals(errorType)) {
				// Same four files as the code-check branch, but with the fixed "_EN" suffix
				// instead of Definition.LANGUAGE_TAG.
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_DF_EN.txt");
				fillCodeCheckData(mDFCodeCheck);
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_ER_EN.txt");
				fillCodeCheckData(mERCodeCheck);
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_LER_EN.txt");
				fillCodeCheckData(mLERCodeCheck);
				mInputStream = asset.open("data_pattern/" + patternName
						+ "/" + patternName + "_RF_EN.txt");
				fillCodeCheckData(mRFCodeCheck);
			} else if (TYPE_SELF_STUDY_TROUBLE.equals(errorType)) {
				if (mSelfStudyTroubleData.size() > 0) {
					return;
				}
				mInputStream = asset.open(filePath);
				getSelfStudyTroubleData();
			} else if (TYPE_ELECTRIC_TROUBLE.equals(errorType)) {
				if (mElecTroubleData.size() > 0) {
					return;
				}
				mInputStream = asset.open(filePath);
				getElecTroubleData();
			} else if (TYPE_LICENCE.equals(errorType)) {
				mInputStream = asset.open(filePath);
				getLicenceData();
			}else if(TYPE_PRIVACY.equals(errorType)){
				mInputStream = asset.open(filePath);
				getPrivacyData();
			} else if (TYPE_IBL6_HELP.equals(errorType)) {
				mInputStream = asset.open(filePath);
				getHelpData();
			} else if(TYPE_IBL6_ERROR.equals(errorType)) {
				mInputStream=asset.open(filePath);
				getIbl6ErrorData();
			} else if (HOST_TYPE.equals(errorType)) {
				if (mHostTypeData.size() > 0) {
					return;
				}
				mInputStream = asset.open(filePath);
				getHostTypeData();
			} else if (TYPE_INTELLIGENT_HELP.equals(errorType)) {
				mInputStream = asset.open(filePath);
				getIntelligentHelpData();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	// 去掉末尾 8 行后，取分组号小于 14 的参数
	public List<String[]> getTotalSettingParametersList() {
		List<String[]> paramsLists = new ArrayList<String[]>();
		List<String> temp = deepCopy(mParametersData);

		removeListElement(temp);
		
		for (String parameterData : temp) {
			String[] paramters = parameterData.split(SPLIT_CHAR);
			if (Integer.valueOf(paramters[GROUP_TYPE_COLUMN]) < 14) {
				paramsLists.add(paramters);
			}
		}
		return paramsLists;
	}

	// 按分组获取参数设置
	public List<String[]> getParametersList(int i, int screenSetting) {

		List<String[]> paramsLists = new ArrayList<String[]>();
		if (1 == screenSetting) {
			i = i - 1;
		}

		for (String parameterData : mParametersData) {
			if (parameterData.contains("-LF-")) {
				parameterData = parameterData.replace("-LF-", "\n");
			}
			String[] paramters = parameterData.split(SPLIT_CHAR);

			if (i == Integer.valueOf(paramters[GROUP_TYPE_COLUMN])) {
				// An empty then-branch means "skip this row"; only rows failing the hide test
				// reach the else and are added.
				if (((ExpertSystemMobileActivityGroup.PERMISSION == 2 || ExpertSystemMobileActivityGroup.PERMISSION == -1)
						&& paramters[21].contains("F")) || paramters[21].contains("N")) {
				} else {
					paramsLists.add(paramters);
				}
			}
		}

		return paramsLists;
	}

	/**
	 * Keeps exactly the rows that getParametersList hides, as whole lines with "-LF-" already
	 * replaced; the TreeSet sorts them as strings and drops duplicates.
	 */
	public TreeSet<String> getCommonParametersSet() {
		TreeSet<String> paramsLists = new TreeSet<String>();

		for (String parameterData : mParametersData) {
			if (parameterData.contains("-LF-")) {
				parameterData = parameterData.replace("-LF-", "\n");
			}
			String[] paramters = parameterData.split(SPLIT_CHAR);

			if (((ExpertSystemMobileActivityGroup.PERMISSION == 2 || ExpertSystemMobileActivityGroup.PERMISSION == -1)
					&& paramters[21].contains("F")) || paramters[21].contains("N")) {
				paramsLists.add(parameterData);
			}
		}

		return paramsLists;
	}

	/**
	 * Reads the saved line list "commonParamSet" and orders it by parameter code. Each line is
	 * prefixed with its code and "___", sorted as strings, then split back; for example code "P02"
	 * gives "P02___<line>". Ordering is lexicographic, so "P10" sorts before "P2".
	 */
	public List<String[]> getCommonParametersList(final Context context) {
		List<String[]> paramsLists = new ArrayList<String[]>();
		SharedPreferences settings = context.getSharedPreferences(
				"common_params", 0);
		List<String> parmsTemp = SharedPreferencesHandler.getStringList(settings, "commonParamSet", null);
		List<String> paramIds = new ArrayList<String>();
		for (String paramData : parmsTemp) {
			paramIds.add(paramData.split(SPLIT_CHAR)[PARAMETER_CODE_COLUMN]
					+ "___" + paramData);
		}

		Collections.sort(paramIds);

		for (String paramId : paramIds) {
			paramsLists.add(paramId.split("___")[1].split(SPLIT_CHAR));
		}

		return paramsLists;
	}

	// 根据错误码返回故障数据
	public String[] getTroubleRecord(String errCode, int language) {
		for (String errorInString : mErrorData) {
			String[] errorArray = errorInString.split(SPLIT_CHAR);
			if (errorArray[0].equals(errCode)) {
				return errorArray;
			}
		}
		return null;
	}

	/**
	 * Every field has "-LF-" turned into a newline before comparing, and the match is on column 3,
	 * not column 0; returns the first match or null.
	 */
	public String[] getDriverTroubleRecord(String errCode, int language) {
		for (String errorInString : mDriverFaultData) {

			String[] errorArray = errorInString.split(SPLIT_CHAR);
			for (int j = 0; j < errorArray.length; j++) {
				errorArray[j] = errorArray[j].replace("-LF-" , "\n");
			}
			if (errorArray[3].equals(errCode)) {
				return errorArray;
			}
		}
		return null;
	}

	/**
	 * First row of the self-study list whose column 0 equals errCode, or null.
	 */
	public String[] getSelfStudyTroubleRecord(String errCode) {
		for (String errorInString : mSelfStudyTroubleData) {
			String[] errorArray = errorInString.split(SPLIT_CHAR);
			if (errorArray[0].equals(errCode)) {
				return errorArray;
			}
		}
		return null;
	}

	/**
	 * First row of the electric-trouble list whose column 0 equals errCode, or null.
	 */
	public String[] getElecTroubleRecord(String errCode) {
		for (String errorInString : mElecTroubleData) {
			String[] errorArray = errorInString.split(SPLIT_CHAR);
			if (errorArray[0].equals(errCode)) {
				return errorArray;
			}
		}
		return null;
	}

	/**
	 * Returns the static list itself, so changes made by a caller are seen by every instance.
	 */
	public ArrayList<String> getIntelligentHelpRecordAll() {
		return mIntelligentHelpData;
	}

	public ArrayList<String> getHelpRecordAll() {
		return mHelpData;
	}
	
	public ArrayList<String> getErrorRecordAll(){
		return mIbl6Error;
	}

	/**
	 * Each row is stored at the array index given by its column 0, so ids must be unique and run
	 * from 0 to rows minus 1. For example, ids 0, 1, 2 fill a three-slot array, while ids 1, 2, 3
	 * throw ArrayIndexOutOfBoundsException at 3. A duplicate id overwrites a slot and leaves
	 * another null.
	 */
	public HostTypeParameter[] getHostTypePars() {
		HostTypeParameter[] hostTypeParameters = new HostTypeParameter[mHostTypeData
				.size()];
		for (String hostTypeStr : mHostTypeData) {
			String[] hostTypeParStrs = hostTypeStr.split(SPLIT_CHAR);
			HostTypeParameter hostTypePar = new HostTypeParameter();

			hostTypePar.id = Integer.valueOf(hostTypeParStrs[0]);
			hostTypePar.name = hostTypeParStrs[1];
			hostTypePar.motorType = hostTypeParStrs[2];
			hostTypePar.poles = hostTypeParStrs[3];
			hostTypePar.syncFreq = hostTypeParStrs[4];
			hostTypePar.ratedPower = hostTypeParStrs[5];
			hostTypePar.ratedSpeed = hostTypeParStrs[6];
			hostTypePar.vin = hostTypeParStrs[7];
			hostTypePar.lPhase = hostTypeParStrs[8];
			hostTypePar.rPhase = hostTypeParStrs[9];
			hostTypePar.ratedFla = hostTypeParStrs[10];

			hostTypeParameters[hostTypePar.id] = hostTypePar;
		}
		return hostTypeParameters;
	}

	/**
	 * Maps each stored row to a CheckCodeData by column: 0 id, 1 meaning, 2 solution, 3 type and
	 * an optional 4 reason. On an instance not built with a code-check type, the selected list is
	 * empty and an empty array comes back.
	 */
	public CheckCodeData[] getCheckCodes(int position) {

		ArrayList<String> checkCodeData = null;
		CheckCodeData[] checkCodes = null;

		switch (position) {
		case TYPE_CODE_DF:
			checkCodeData = mDFCodeCheck;
			break;
		case TYPE_CODE_ER:
			checkCodeData = mERCodeCheck;
			break;
		case TYPE_CODE_LER:
			checkCodeData = mLERCodeCheck;
			break;
		case TYPE_CODE_RF:
			checkCodeData = mRFCodeCheck;
			break;
		default:
			return null;
		}

		if (checkCodeData == null) {
			return null;
		}
		int codeLength = checkCodeData.size();
		checkCodes = new CheckCodeData[codeLength];

		for (int i = 0; i < codeLength; i++) {
			String codeString = checkCodeData.get(i);
			String[] codeStringArray = codeString.split(SPLIT_CHAR);
			CheckCodeData checkCodeDataTemp = new CheckCodeData();
			checkCodeDataTemp.id = codeStringArray[0];
			checkCodeDataTemp.type = codeStringArray[3];
			checkCodeDataTemp.meaning = codeStringArray[1];
			checkCodeDataTemp.solution = codeStringArray[2];
			// A row with only four fields, or whose trailing fields are empty and dropped by
			// split, gets an empty reason.
			if (codeStringArray.length > 4) {
				checkCodeDataTemp.reason = codeStringArray[4];
			} else {
				checkCodeDataTemp.reason = "";
			}
			checkCodes[i] = checkCodeDataTemp;
		}

		return checkCodes;
	}

	// 获取常用参数
	public List<String[]> getCommonUseList() {
		List<String[]> paramsList = new ArrayList<String[]>();
		for (String parameterData : mParametersData) {
			if (parameterData.contains("-LF-")) {
				parameterData = parameterData.replace("-LF-", "\n");
			}
			String[] paramters = parameterData.split(SPLIT_CHAR);
			if (COMMON_USE_KEY.equals(paramters[COMMON_USE_TYPE_COLUMN])) {
				paramsList.add(paramters);
			}
		}
		return paramsList;
	}

	// 根据参数编号获取参数信息
	public String[] getParDataById(String parId) {
		for (String parameterData : mParametersData) {
			String[] paramters = parameterData.split(SPLIT_CHAR);
			paramters[paramters.length - 4] = paramters[paramters.length - 4].replace("-LF-", "\n");
			if (parId.equals(paramters[PARAMETER_ID_COLUMN])) {
				return paramters;
			}
		}
		return null;
	}

	// 根据参数码获取参数信息
	public String[] getParDataByCode(String parCode) {
		for (String parameterData : mParametersData) {
			if (parameterData.contains("-LF-")) {
				parameterData = parameterData.replace("-LF-", "\n");
			}
			String[] paramters = parameterData.split(SPLIT_CHAR);
			if (parCode.equals(paramters[PARAMETER_CODE_COLUMN])) {
				return paramters;
			}
		}
		return null;
	}

	public String getLicence() {
		return mLicenceData.toString();
	}

	public String getPrivacy() {
		return mPrivacyData.toString();
	}

	/**
	 * Skips loading when rows exist, so the first file loaded stays for the life of the process.
	 * Reads with the platform default charset. Closing the BufferedReader also closes the stream,
	 * so the constructor's later close repeats it.
	 */
	private void getErrorData() {
		if (mErrorData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mErrorData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Same filter as the error loader; rows keep their "-LF-" markers, and getDriverTroubleRecord
	 * converts them at lookup time.
	 */
	private void getDriverFaultData() {
		if (mDriverFaultData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mDriverFaultData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Appends to the given list without clearing it, converting "-LF-" to newlines at load time. A
	 * read failure escapes before the close calls, and the constructor's catch then skips the
	 * remaining files.
	 */
	private void fillCodeCheckData(ArrayList<String> data) throws IOException {
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);

		while ((recode = mBufferedreader.readLine()) != null) {
			if (!(recode.contains(COMMENT_CHAR)) && !"".equals(recode.trim())) {
				data.add(recode.replace("-LF-", "\n"));
			}
		}

		if (mBufferedreader != null) {
			try {
				mBufferedreader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			inputStreamReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * First load wins: returns at once when the electric-trouble list already has rows.
	 */
	private void getElecTroubleData() {
		if (mElecTroubleData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mElecTroubleData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * First load wins: returns at once when the self-study list already has rows.
	 */
	private void getSelfStudyTroubleData() {
		if (mSelfStudyTroubleData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mSelfStudyTroubleData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * First load wins; getHostTypePars relies on these rows having ids that match their positions.
	 */
	private void getHostTypeData() {
		if (mHostTypeData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mHostTypeData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Kept lines are appended with no separator, so line breaks come only from "-LF-" markers; for
	 * example "a-LF-" followed by "b" becomes "a\nb".
	 */
	private void getLicenceData() {
		if (mLicenceData.length() != 0) {
			mLicenceData = new StringBuilder();
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					recode = recode.replace("-LF-", "\n");
					mLicenceData.append(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {

				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Same building rule as the licence text: no separator between lines, with "-LF-" as the only
	 * source of newlines.
	 */
	private void getPrivacyData() {
		if (mPrivacyData.length() != 0) {
			mPrivacyData = new StringBuilder();
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					recode = recode.replace("-LF-", "\n");
					mPrivacyData.append(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {

				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Clears first, so each parameter load replaces the shared rows; a read error partway through
	 * leaves only the rows read so far.
	 */
	private void getParametersData() {
		if (mParametersData.size() > 0) {
			mParametersData.clear();
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mParametersData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Unlike the other loaders, keeps lines containing '#' and drops only blank ones, still
	 * filling the shared parameter list.
	 */
	private void getDataRecordData() {
		if (mParametersData.size() > 0) {
			mParametersData.clear();
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!"".equals(recode.trim())) {
					mParametersData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * First load wins: returns at once when the help list already has rows.
	 */
	private void getHelpData() {
		if (mHelpData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mHelpData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * First load wins: returns at once when the intelligent-help list already has rows.
	 */
	private void getIntelligentHelpData() {
		if (mIntelligentHelpData.size() > 0) {
			return;
		}
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mIntelligentHelpData.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * First load wins: returns at once when the error_ibl6 list already has rows.
	 */
	private void getIbl6ErrorData(){
		if(mIbl6Error.size() > 0)
			return;
		
		String recode;
		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);

		mBufferedreader = new BufferedReader(inputStreamReader);
		try {
			while ((recode = mBufferedreader.readLine()) != null) {
				if (!(recode.contains(COMMENT_CHAR))
						&& !"".equals(recode.trim())) {
					mIbl6Error.add(recode);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (mBufferedreader != null) {
				try {
					mBufferedreader.close();
				} catch (IOException e) {
				}
			}
			try {
				inputStreamReader.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * The first argument picks the stored line and the second the field in it; for example
	 * getData(2, 5) returns field 5 of the third line.
	 */
	public String getData(int column, int row) {
		String str = mParametersData.get(column);
		return str.split(SPLIT_CHAR)[row];
	}

	/**
	 * Counts stored parameter lines, comment and blank lines excluded.
	 */
	public int getRowCount() {
		return mParametersData.size();
	}

	/**
	 * Copies by a Java serialization round trip through a byte array; on any failure it returns an
	 * empty list instead of throwing.
	 */
	private List<String> deepCopy(List<String> src) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		List<String> dest = new ArrayList<String>();
		try {
			ObjectOutputStream out = new ObjectOutputStream(byteOut);
			out.writeObject(src);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(
					byteOut.toByteArray());
			ObjectInputStream in = new ObjectInputStream(byteIn);
			dest = (List<String>) in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		return dest;
	}

	// 删除末尾 8 行
	private void removeListElement(List<String> removeList) {
		for (int i = 8; i > 0; i--) {
			removeList.remove(removeList.size() - i);
		}
	}

	/**
	 * Returns the shared list itself, not a copy, so callers can change what every parameter query
	 * sees.
	 */
	public List<String> getParamsDataList() {
		return mParametersData;
	}
}
