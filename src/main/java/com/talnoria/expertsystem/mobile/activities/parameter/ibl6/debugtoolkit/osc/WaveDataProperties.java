/*
 * Describes one wave channel: its name, length, address, decimal places, sign type, code text,
 * inner name and color. CurvesHolder.init reads only the color.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc;

/**
 * 波形参数类
 *
 */
public class WaveDataProperties
{
	public String			gName			= "";							// 名称

	public int				gLength			= 0;							// 长度

	public String			gAddress		= "";							// 地址

	public int				gDecimalPointLength	= 0;						// 小数点个数

	public String			gCode			= "";							// 代码注释

	public String			gInnerName		= "";							// inner name

	public int				gSignType		= 0;							// important! 0:signed type,1:unsigned type
	
	public int 				gColor			= 0;

	public WaveDataProperties(String name,int length,String address,int signType,
							int decLength,int color)
	{
		gName = name;
		gLength = length;
		gAddress = address;
		gSignType = signType;
		gDecimalPointLength = decLength;
		gColor = color;
	}

	public WaveDataProperties(String name,int length,String address,int signType,
							int decLength,String code,String innerName)
	{
		// This constructor sets the color to -1 and then fills in the code and inner name, which
		// the other constructor leaves empty.
		this(name,length,address,signType,decLength,-1);
		gCode = code;
		gInnerName = innerName;
	}

		
}
