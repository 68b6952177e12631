/*
 * Sets up parameter help screens. On creation it loads the parameter table from app assets, chosen
 * by the stored elevator series and the language tag. It also offers a reusable centred toast and
 * turns a parameter's hex text into a displayable value or a single mask bit. getShowValue reads
 * flags from a matching type row to choose the reading width, mask test and decimal scaling.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.onlinehelp;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.talnoria.expertsystem.mobile.common.CSVFile;
import com.talnoria.expertsystem.mobile.common.Definition;
import com.talnoria.expertsystem.mobile.common.util.DataUtil;
import com.talnoria.expertsystem.mobile.common.util.PrefUtil;

public class ChatBaseActivity extends Activity
{
	private Toast mToast;	
	protected CSVFile mCsvFile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		AssetManager am = getAssets();
		//获取电梯系列
		String pattern = PrefUtil.getInstance(this).get("pattern");
		//生成文件名
		String fileName = "data_pattern/"+pattern+"/"+pattern+"_PARAM_"+Definition.LANGUAGE_TAG+".txt";
		mCsvFile = new CSVFile(am,fileName);
	}

	protected void displayToast(String s)
	{
		// One toast is kept and only its text is replaced, so rapid calls update a single message
		// instead of queuing several.
		if (mToast == null)
		{
			mToast = Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT);
		} else
		{
			mToast.setText(s);
		}

		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}
	
	protected Object getShowValue(String[] line, String[] typeLine)
	{
		String lineStr = "";
		// The column holding the hex text depends on row width: rows of 2 or fewer columns use
		// index 1, rows of exactly 3 use index 2, and wider rows use index 5.
		if(line.length > 2)
		{
			if(line.length == 3)
			{
				lineStr = line[2];
			}
			else
			{
				lineStr = line[5];
			}
		} else {
			lineStr = line[1];
		}

		byte[] temp = DataUtil.convertHEXString2bytes(lineStr);
		long data;
		// 如果类型是无符号
		if(Integer.parseInt(typeLine[16]) == 1)
		{
			data = DataUtil.getLong(temp);
		} 
		else
		{
			// F9-19、F9-20 按短整型读取
			if(line[0].equals("F9-19") || line[0].equals("F9-20"))
			{
				data = DataUtil.getShort(temp);
			}
			else
			{
				data = DataUtil.getLong(temp);
			}

		}
		
		// Column 17 equal to 1 makes the parameter a bit flag, and column 18 names the bit to
		// test, so the result is 0 or 1.
		if(Integer.parseInt(typeLine[17]) == 1 )
		{
			// 掩码选项标志
			return getIntFromNum(data,Integer.parseInt(typeLine[18]));	
		}
		else
		{
			// 参数是否设置了小数位
			int point = Integer.parseInt(typeLine[7]);
			Object value = DataUtil.accuracyData(data,point);
			// 如果是无符号的参数，用原值，否则按小数位换算
			if(Integer.parseInt(typeLine[16]) == 1)
			{
				value = data;
			}
			return value;
			
		}
		
	}
	protected int getIntFromNum(long num, int pattern)
	{
		// Mask is a single bit: pattern 3 gives 0x08, so 1 is returned when bit 3 of num
		// is set.
		long temp = 1L << pattern;
		if( (num&temp) != 0)
		{
			return 1;
		}
		return 0;
	}
	
}
