/*
 * Saves and loads a CurvesHolder as a zip archive holding one text entry. The text has the y
 * values of the four curves, each as a comma-separated list, joined by underscores and followed by
 * the four colors joined by '@', for example 1.0,2.0_3.0,4.0_5.0,6.0_7.0,8.0_1@2@3@4. Only y
 * values are stored, so on reading each curve gets its point index as x.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc;

import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.util.FileUtils;
import com.talnoria.expertsystem.mobile.common.util.InputStreamUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.achartengine.model.XYSeries;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

/**
 * 操作文件工具
 *
 */
public class FileProcessor
{
    /**
     * read wave data object from file
     */
    public static CurvesHolder file2obj(String fileName) throws IOException{
    	// Files are looked up by name in the CurveWave folder under a fixed subfolder of
    	// FilePath.SDCARD.
    	String absFileName = FilePath.SDCARD+"/\u7535\u68af\u4e13\u5bb6/CurveWave/"+fileName;
        ZipFile zipFile = new ZipFile(absFileName);
        // Only the first entry of the archive is read. An archive with no entries makes
        // nextElement throw NoSuchElementException.
        ZipEntry entry = zipFile.getEntries().nextElement();
        InputStream is = zipFile.getInputStream(entry);
        String strWappedData = InputStreamUtils.inputStream2String(is);
        String[] strWappedCurves = strWappedData.split("_");

        String[] strXValues = strWappedCurves[0].split(",");
        String[] strYValues = strWappedCurves[1].split(",");
        String[] strZValues = strWappedCurves[2].split(",");
        String[] strNValues = strWappedCurves[3].split(",");

        // The fifth underscore-separated part holds the colors. Fewer than five parts, or fewer
        // than four colors, end in an ArrayIndexOutOfBoundsException.
        String[] strColor = strWappedCurves[4].split("@");
        
        XYSeries xCurve = new XYSeries("X");
        XYSeries yCurve = new XYSeries("Y");
        XYSeries zCurve = new XYSeries("Z");
        XYSeries nCurve = new XYSeries("N");
        // The X list sets the point count, so the other three lists must be at least as long. With
        // the example text each curve gets the points (0, first value) and (1, second value). A
        // non-numeric value throws NumberFormatException.
        int nLength = strXValues.length;
        for(int i = 0; i < nLength; i++){
            xCurve.add(i, Double.parseDouble(strXValues[i]));
            yCurve.add(i, Double.parseDouble(strYValues[i]));
            zCurve.add(i, Double.parseDouble(strZValues[i]));
            nCurve.add(i, Double.parseDouble(strNValues[i]));
        }
        int[] colors = new int[4];
        for(int i=0;i<4;i++){
        	colors[i]=Integer.parseInt(strColor[i]);
        }

        CurvesHolder mCurves = new CurvesHolder();
        // setCurves also builds the thinned copies, keeping indices 0, 15, 30 and so on.
        mCurves.setCurves(xCurve, yCurve, zCurve, nCurve);
        mCurves.setColors(colors);
        is.close();
        zipFile.close();
        return mCurves;
    }

    /**
     * save wave data object to file
     * @param mCurveHolder
     * @param fileName
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static boolean obj2file(CurvesHolder mCurveHolder,String fileName) throws FileNotFoundException, IOException{
        // 判断CurveWave文件夹是否存在，若不存在，则新建一个
        if (!FileUtils.isFileExist(FilePath.SDCARD+"/\u7535\u68af\u4e13\u5bb6/CurveWave/"))
        {
            FileUtils.makeDirs(FilePath.SDCARD+"/\u7535\u68af\u4e13\u5bb6/CurveWave/");
        }

        FileOutputStream fOutputStream = new FileOutputStream(fileName);
        ZipOutputStream zipoutputstream = new ZipOutputStream(fOutputStream);
        ZipEntry zipentry = new ZipEntry("data.txt");
        zipoutputstream.setEncoding("utf-8");
        zipoutputstream.putNextEntry(zipentry);

        XYSeries xCurve = mCurveHolder.getCurves(0, false);
        XYSeries yCurve = mCurveHolder.getCurves(1, false);
        XYSeries zCurve = mCurveHolder.getCurves(2, false);
        XYSeries nCurve = mCurveHolder.getCurves(3, false);

        // The X curve's point count bounds all four loops. Only y values are written,
        // comma-separated, which matches what file2obj expects.
        int nLength = xCurve.getItemCount();
        StringBuilder strXValBlder = new StringBuilder();
        for(int i = 0; i < nLength; i++){
        	if(i!=0){
        		strXValBlder.append(",");
        	}
        	strXValBlder.append(xCurve.getY(i));
        }
        StringBuilder strYValBlder = new StringBuilder();
        for(int i = 0; i < nLength; i++){
        	if(i!=0){
        		strYValBlder.append(",");
        	}
        	strYValBlder.append(yCurve.getY(i));
        }
        StringBuilder strZValBlder = new StringBuilder();
        for(int i = 0; i < nLength; i++){
        	if(i!=0){
        		strZValBlder.append(",");
        	}
        	strZValBlder.append(zCurve.getY(i));
        }
        StringBuilder strNValBlder = new StringBuilder();
        for(int i = 0; i < nLength; i++){
        	if(i!=0){
        		strNValBlder.append(",");
        	}
        	strNValBlder.append(nCurve.getY(i));
        }
        StringBuilder wholeStrBlder = new StringBuilder();
        // The underscore after the N list puts the colors in the fifth part when file2obj splits
        // the text.
        wholeStrBlder.append(strXValBlder).append("_")
        			.append(strYValBlder).append("_")
        			.append(strZValBlder).append("_")
        			.append(strNValBlder).append("_");

        int[] colors = mCurveHolder.getColors();
        String strColor = "";
        // Every entry of the colors array is written, joined by '@', but file2obj reads back only
        // the first four.
        for(int i=0;i<colors.length;i++){
        	if(i==0){
        		strColor = String.valueOf(colors[i]);
        	}else{
        		strColor += "@"+String.valueOf(colors[i]);
        	}
        }
        wholeStrBlder.append(strColor);

        // getBytes uses the platform default charset.
        byte[] buffer = wholeStrBlder.toString().getBytes();
        byte[] realBuutfer = new byte[1024];
        // The bytes go out in whole 1024-byte blocks and then the rest. For example, 2500 bytes
        // give two blocks covering bytes 0 to 2047, then 452 bytes from offset 2048. When the
        // length is an exact multiple of 1024, the last write has length zero.
        int t = buffer.length / 1024;
        int x = 0;
        for(x = 0; x < t; x++){
            System.arraycopy(buffer, x*1024, realBuutfer, 0, 1024);
            zipoutputstream.write(realBuutfer);
        }
        zipoutputstream.write(buffer, x*1024, buffer.length%1024);
    
        // The zip stream is closed first so that the entry and the archive are finished before the
        // file stream closes.
        zipoutputstream.close();
        fOutputStream.close();
        return true;
    }
    
    
}
