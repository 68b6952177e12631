/*
 * Loads the parameter table for a device pattern from a comma-separated asset file and answers
 * lookups on its rows. An instance opens the asset and reads it through a stream kept in a field;
 * the static methods take the resulting line list, split rows on commas and pick them by id, code,
 * group, common-use flag or authority letters. The marker -LF- inside a field stands for a line
 * break, and most lookups turn it into a newline.
 */
package com.talnoria.expertsystem.mobile.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从asset文件获取参数信息
 */
public class ParamsDataUtil {
	public final static String SPLIT_CHAR = ",";
	/**
	 * Any line containing this character anywhere, not only at its start, is skipped as a comment.
	 */
	private final static String COMMENT_CHAR = "#";
	private static final String COMMON_USE_KEY = "1";
	public Context mContext;

	/**
	 * Zero-based column indexes into a split row. String.split drops trailing empty fields, so a
	 * row whose last fields are empty is shorter and reading a missing column throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final int PARAMETER_ID_COLUMN = 0;
	private static final int PARAMETER_CODE_COLUMN = 9;
	private static final int COMMON_USE_TYPE_COLUMN = 12;//0,不常用参数   1：常用参数 2：清零
	private static final int GROUP_TYPE_COLUMN = 13;//分组编号
	private static final int AUTHORITY_COMLUMN = 21;
	
	public ParamsDataUtil(Context mContext) {
		super();
		this.mContext = mContext;
	}

	public List<String> getAllParamsFromAssets() {
		AssetManager manager = mContext.getAssets();
		// The pattern comes from saved preferences and the language from Definition.LANGUAGE_TAG;
		// for pattern A and tag en the asset is data_pattern/A/A_PARAM_en.txt.
		String pattern = PrefUtil.getInstance(mContext).get("pattern");
		String fileName = "data_pattern/" + pattern + "/" + pattern + "_PARAM_" + Definition.LANGUAGE_TAG + ".txt";
		List<String> mParamsList = new ArrayList<String>();
		try {
			// getParametersData reads from this field, so the stream is assigned first; if the
			// asset is missing, the IOException is printed and an empty list is returned.
			mInputStream = manager.open(fileName);
			mParamsList = getParametersData();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (mInputStream != null)
					mInputStream.close();
			} catch (IOException e) {
			}

		}
		return mParamsList;
	}

	public List<String> getParamsByPattern(String pattern) {
		AssetManager manager = mContext.getAssets();
		String fileName = "data_pattern/" + pattern + "/" + pattern + "_PARAM_" +  Definition.LANGUAGE_TAG + ".txt";
		List<String> mParamsList = new ArrayList<String>();
		try {
			mInputStream = manager.open(fileName);
			mParamsList = getParametersData();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (mInputStream != null)
					mInputStream.close();
			} catch (IOException e) {
			}

		}
		return mParamsList;
	}

	// 从文件获取参数信息
	private InputStream mInputStream;
	private BufferedReader mBufferedreader;

	private List<String> getParametersData() {
		List<String> list = new ArrayList<String>();

		InputStreamReader inputStreamReader = new InputStreamReader(
				mInputStream);
		mBufferedreader = new BufferedReader(inputStreamReader);

		try {
			String line;
			while ((line = mBufferedreader.readLine()) != null) {
				if (!line.contains(COMMENT_CHAR) && !"".equals(line.trim())) {
					list.add(line);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (mBufferedreader != null)
					mBufferedreader.close();
			} catch (IOException e) {
			}
			try {
				if (inputStreamReader != null)
					inputStreamReader.close();
			} catch (IOException e) {
			}
		}

		return list;
	}

	/**
	 * 
	 * 获取所有参数,只含有W和R权限
	 * @return
	 */
	public static List<String[]> getTotalSettingParametersList(List<String> mParamsList) {
		
		List<String[]> settingParList = new ArrayList<String[]>();//全部参数
		
		List<String> parameterList = deepCopy(mParamsList);
		
		
		for (String emp : parameterList) {
			String[] s = emp.split(",");
			String str = String.valueOf(s[AUTHORITY_COMLUMN]);
			// Keeps rows whose authority column holds R or W, e.g. "RW" or "R"; -LF- markers are
			// left as they are here.
			if (!str.contains("R") && !str.contains("W")) {
				continue;
			}
			
			settingParList.add(s);
		}
		
		return settingParList;
	}
	
	/**
	 * 删除list的最后8个元素
	 * @param mList
	 */
	private static void removeListElement(List<String> mList) {
		for (int i = 8; i > 0; i--) {
			// Each removal shifts the tail left, so size()-i with i counting down always hits the
			// same position: for 10 elements it removes index 2 eight times, deleting elements 2
			// to 9. Fewer than 8 elements throws IndexOutOfBoundsException.
			mList.remove(mList.size() - i);
		}
	}
	
	/**
	 * 深度复制使用序列化和反序列化
	 *
	 * @param src
	 * @return
	 */
	private static List<String> deepCopy(List<String> src) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		List<String> dest = new ArrayList<String>();
		try {
			// An IOException or ClassNotFoundException, such as for a list that cannot be
			// serialized, is printed and an empty list is returned instead of a copy.
			ObjectOutputStream out = new ObjectOutputStream(byteOut);
			out.writeObject(src);
			ByteArrayInputStream byteIn = new ByteArrayInputStream(byteOut.toByteArray());
			ObjectInputStream in = new ObjectInputStream(byteIn);
			dest = (List<String>) in.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return dest;
	}
	
	
	/**
	 * 获取分组id的参数组
	 * @return
	 */
	public static List<String[]> getParametersList(int groupType ,int DispatchRegistUpdate, List<String> mParamsList ) {

		// 根据参数组判断权限选择所需参数
		List<String[]> resultList = new ArrayList<String[]>();// 所要的参数（可更改）

		// With the flag set to 1, callers count groups from 1, so groupType 3 selects rows whose
		// column 13 is 2.
		if (1 == DispatchRegistUpdate) {
			groupType = groupType - 1;// 0为看故障。从1开始
		}

		for (String emp : mParamsList) {
			String replace = emp;
			
			if (emp.contains("-LF-")) {
				replace = emp.replace("-LF-", "\n");
            }
			
			String[] s = replace.split(",");
			//获取和groupType匹配的参数组信息
			int eachGroupType = Integer.valueOf(s[GROUP_TYPE_COLUMN]);
			
			// Column 13 was parsed as an integer above; a non-numeric group field throws
			// NumberFormatException and ends the whole call.
			if(eachGroupType == groupType){
				
				// 权限为2或-1时不显示含F权限的参数
				if ((ExpertSystemMobileActivityGroup.PERMISSION == 2 || ExpertSystemMobileActivityGroup.PERMISSION == -1)
						&& s[AUTHORITY_COMLUMN].contains("F")) {
					continue;
				}
				// With PERMISSION 2 or -1, rows with F were dropped above; of the rest, a row
				// stays only if it has F or U. E.g. "RU" is always kept, "RF" only for other
				// permissions, "RW" never.
				if (!s[AUTHORITY_COMLUMN].contains("F")
						&& !s[AUTHORITY_COMLUMN].contains("U")) {
					continue;
				}
				resultList.add(s);// 所要的参数（可更改）
			}
		}
		return resultList;//返回需要更改的参数组
	}
	
	/**
	 * 初始化常用参数字符串列表
	 *
	 * @param mParamsList
	 */
	public static List<String> initCommonParametersList(List<String> mParamsList) {
		List<String> commonParList = new ArrayList<String>();
		String[] split;
		for (String line : mParamsList) {
			String replace = line;
			
			if (line.contains("-LF-")) {
				replace = line.replace("-LF-", "\n");
            }
			
			split = replace.split(SPLIT_CHAR);
			// Same authority rules as getParametersList, but rows are chosen by a common-use
			// column equal to 1 and returned as whole lines with -LF- already turned into
			// newlines.
			if (split[COMMON_USE_TYPE_COLUMN].equals(COMMON_USE_KEY)) {
				// 权限为2或-1时不显示含F权限的参数
				if ((ExpertSystemMobileActivityGroup.PERMISSION == 2 || ExpertSystemMobileActivityGroup.PERMISSION == -1)
						&& split[AUTHORITY_COMLUMN].contains("F")) {
					continue;
				}
				if (!split[AUTHORITY_COMLUMN].contains("F")
						&& !split[AUTHORITY_COMLUMN].contains("U")) {
					continue;
				}
				commonParList.add(replace);
			}
		}
		return commonParList;
	}
	
	/**
     * 获取设置为常用的参数列表
     * @return
     */
    public static List<String[]> getCommonUseList(List<String> mUseParamsList) {
        List<String> parDatalist = mUseParamsList;
        List<String[]> commonParList = new ArrayList<String[]>();
        String[] split;
        for (String line : parDatalist) {
            String replace = line;
            
            if (line.contains("-LF-")) {
				replace = line.replace("-LF-", "\n");
            }
            
            split = replace.split(",");
            // No permission or authority check is applied here: every row marked 1 in column 12 is
            // returned.
            if (COMMON_USE_KEY.equals(split[COMMON_USE_TYPE_COLUMN])) {
                commonParList.add(split);
            }
        }
        return commonParList;
    }
	
	/**
	 * 根据参数Id获得参数数据
	 * 
	 * @param parameterId
	 * @return
	 */
	public static String[] getParDataById(String parameterId , List<String> mParamsList) {
		String[] result = null;
		String[] split;
		for (String line : mParamsList) {
			split = line.split(",");
			// The newline marker is replaced only in the seventh field from the end, e.g. index 17
			// of a 24-field row; other fields keep -LF-.
			split[split.length - 7] = split[split.length - 7].replace("-LF-", "\n");
			if (parameterId.equals(split[PARAMETER_ID_COLUMN])) {
				result = split;
				break;
			}
		}
		return result;
	}


	/**
	 * 根据参数code获得参数数据
	 * 
	 * @param pcode
	 * @return
	 */
	public static String[] getParDataByCode(String pcode , List<String> mParamsList) {
		String[] result = null;
		String[] split;
		for (String line : mParamsList) {
			String replace = line;
			
			if (line.contains("-LF-")) {
				replace = line.replace("-LF-", "\n");
            }
			
			split = replace.split(",");
			// The first row whose code column matches wins; null when no row has the code.
			if (pcode.equals(split[PARAMETER_CODE_COLUMN])) {
				result = split;
				break;
			}
		}
		return result;
	}

	/**
	 * 获得指定的行列的值,行，列从0开始
	 * 
	 * @param row
	 * @param column
	 * @return
	 */
	public static String getData(int row, int column , List<String> mParamsList) {

		String[] split = mParamsList.get(row).split(",");

		return split[column];
	}

	/**
	 * 获得行数
	 * 
	 * @return
	 */
	public static int getRowCount(List<String> mParamsList) {
		return mParamsList.size();
	}

	/**
     * 根据模式获取常用参数列表，按参数code排序
     * @return 参数列表
     */
    public static List<String[]> getCommonParametersList(Context context) {

    	List<String[]> commonList = new ArrayList<String[]>();
        
        SharedPreferences shar = context.getSharedPreferences("common_params",Context.MODE_PRIVATE);
		// Each saved entry is itself a comma row; the handler returns an empty list when nothing
		// is saved, so the loop below then runs zero times.
		List<String> commonParameterCodeList = SharedPreferencesHandler.getStringList(shar,"commonParamSet", null);//常用参数code列表
		
		String language = Definition.LANGUAGE_TAG;
		
        String patter = PrefUtil.getInstance(context).get("pattern");
        ParamsDataUtil paramsUtil = new ParamsDataUtil(context);
        List<String> mParamsList = paramsUtil.getParamsByPattern(patter);
        
        Map<String, String> parameterMap = new HashMap<String, String>();
        for (String data : mParamsList) {
			String[] par = data.split(",");
			// Rows with more than 10 fields are indexed by their code in column 9; if two rows
			// share a code, the later one wins.
			if(par != null && par.length > 10 ){
				parameterMap.put(par[9], data);
			}
		}
        
        List<String> list = new ArrayList<String>();
        for (String parameterCode : commonParameterCodeList) {
			String[] par = parameterCode.split(",");
			
			// Saved entries are matched to this pattern's rows by code; a saved code with no row
			// here is dropped, and duplicate saved codes give duplicate rows.
			String data = parameterMap.get(par[9]);
			if (data == null) {
				continue;
			}
			
			list.add(par[9] + "___" + data);
		}
        
        // Sorting "code___row" strings orders by code as text, not as a number, so P10 comes
        // before P2.
        Collections.sort(list);
        
        for (String str : list) {
			String data = str.split("___")[1];
			String[] split = data.split(",");
			commonList.add(split);
		}
      
        return commonList;
    }

}
