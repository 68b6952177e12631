/*
 * Holds four curves as achartengine XYSeries, both in full and thinned to every 15th point, along
 * with a file name, remark, sampling interval and four curve colors. Data comes in all at once
 * through setCurves, as FileProcessor.file2obj does, or point by point through addPoint. getCurves
 * then hands out the full or the thinned series by index 0 to 3.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugtoolkit.osc;

import java.util.ArrayList;

import org.achartengine.model.XYSeries;

/**
 * Curve数据的持有者
 *
 */
public class CurvesHolder
{
    // curve file name
    private String      fileName;
    // remarks about this wave
    private String      remark;
    // the interval between two points
    private double      interval;
    // color of 4 curves
    private int[]     colors = new int[4];
    // original curves
    private XYSeries[]  mCurves ={new XYSeries("0"),new XYSeries("1"),
                                new XYSeries("2"),new XYSeries("3")};
    // optimized curves, keeping every 15th point
    private XYSeries[]  mOptimizeCurves ={new XYSeries("0"),new XYSeries("1"),
                                         new XYSeries("2"),new XYSeries("3")};
    
    /**
     * 初始化Curve数据
     */
    public void init()
    {
        for(XYSeries tmpCurve : mCurves){
            tmpCurve.clear();
            // After a reset each series holds exactly one point, (0, 0), and that point counts
            // toward size and optimizeSize.
            tmpCurve.add(0, 0);
        }
        for(XYSeries tmpCurve : mOptimizeCurves){
            tmpCurve.clear();
            tmpCurve.add(0, 0);
        }
    }
    
    /**
     * 设置Wave数据
     */
    public void setCurves(XYSeries xCurve,XYSeries yCurve,XYSeries zCurve,XYSeries nCurve){
        // The full curves are replaced by reference. The thinned series below are only appended
        // to, so points already in them stay at the front, such as the (0, 0) left by init.
        mCurves[0] = xCurve;
        mCurves[1] = yCurve;
        mCurves[2] = zCurve;
        mCurves[3] = nCurve;

        int nLength = xCurve.getItemCount();
        for(int i = 0; i < nLength; i++){
            // Indices, not x values, choose the points to keep: with 31 input points, indices 0,
            // 15 and 30 are kept. All four curves are read at the same index, so y, z and n need
            // at least as many points as x.
            if(i%15 == 0){
                mOptimizeCurves[0].add(xCurve.getX(i), xCurve.getY(i));
                mOptimizeCurves[1].add(yCurve.getX(i), yCurve.getY(i));
                mOptimizeCurves[2].add(zCurve.getX(i), zCurve.getY(i));
                mOptimizeCurves[3].add(nCurve.getX(i), nCurve.getY(i));
            }
        }
    }

    /**
     * return the length of the raw data
     */
    public int size(){
        return mCurves[2].getItemCount();
    }

    /**
     * return the length of the optimized data
     */
    public int optimizeSize(){
        return mOptimizeCurves[2].getItemCount();
    }

    /**
     * 增加数据点
     */
    public void addPoint(double xValue,double[] yValue){
        for(int i = 0; i< 4; i++){
            mCurves[i].add(xValue, yValue[i]);
            // Here the x value itself decides thinning: x = 30.0 is kept and x = 30.5 is not.
            // yValue needs at least four entries.
            if(xValue % 15 == 0){
                mOptimizeCurves[i].add(xValue, yValue[i]);
            }
        }
    }

    /**
     * 获取曲线数据,当isOptimized为真时,返回优化后的曲线.
     */
    public XYSeries getCurves(int mode,boolean isOptimized){
        if(isOptimized){
            return mOptimizeCurves[mode];
        }else{
            return mCurves[mode];
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public double getInterval() {
        return interval;
    }

    public void setInterval(double interval) {
        this.interval = interval;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }
    
    public void init(ArrayList<WaveDataProperties> waveProps){
    	for(int i=0;i<4;i++){
    		if(i<waveProps.size()){
    			colors[i]=waveProps.get(i).gColor;
    		}else{
    			// Channels beyond the length of the list get color 0, and list entries past the
    			// fourth are ignored.
    			colors[i]=0;
    		}
    	}
    	init();
    }
}
