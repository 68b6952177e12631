/*
 * Shared base for the elevator test screens: it loads a previously saved result for the current
 * test item, reads and writes controller parameters over the Bluetooth service, and saves and
 * reloads up and down curve data as CSV files. Everything on disk lives in one folder per
 * elevator, chosen by the elevatorName intent extra, and the testItemName extra picks the item's
 * result record. onCreate builds ITEMS, loads mTestedResult and obtains the Bluetooth service.
 * Subclasses then set pass and checkFinish, and exitWithResult uses them to decide whether to
 * offer saving. Command replies and file-write outcomes reach the caller only as Handler messages.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.test;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;
import com.talnoria.expertsystem.mobile.common.DataUtil;
import com.talnoria.expertsystem.mobile.common.FilePath;
import com.talnoria.expertsystem.mobile.common.MathExtend;
import com.talnoria.expertsystem.mobile.common.ParamsDataUtil;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.ReadEnabledCommand;
import com.talnoria.expertsystem.mobile.communication.bluetooth.commandset.WriteParameterValueCommand;
import com.talnoria.expertsystem.mobile.dialog.ESDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TestBaseActivity extends BaseActivity
{
    /**
     * Cast from getParent(), so onCreate throws ClassCastException when this activity is hosted by
     * any other parent type.
     */
    protected ExpertSystemMobileActivityGroup parentActivity;

    protected Context mContext;

    protected ESDialog dialogImageWaiting;

    protected static final String READ_DATA_COMMAND = "22007AC0536400000000";

    /**
     * 向上向下方向键的命令码
     */
    protected static final String CMD_SLOW_UP = "FF61";

    protected static final String CMD_SLOW_DOWN = "FF62";

    protected static final String CMD_SLOW_RUN_STOP = "FF63";

    protected static final int CMD_SLOW_RUN = 0x21;

    /**
     * Negative, so it cannot collide with any of the positive what-codes declared below.
     */
    protected static final int READ_FAIL = -1;

    /**
     * 最高楼层
     */
    protected static final int READ_TOTAL_FLOOR = 1;

    /**
     * 读U10009
     */
    protected static final int READ_U10009 = 2;

    /**
     * 读U10010
     */
    protected static final int READ_U10010 = 3;

    /**
     * 读曲线数据
     */
    protected static final int READ_CURVE_DATA = 4;

    /**
     * 开始检测
     */
    protected static final int CHECK_FOR_BEGIN = 0x21;

    /**
     * 写文件失败
     */
    protected static final int WRITE_FAILED = 0x20;

    /**
     * 写文件成功
     */
    protected static final int WRITE_SUCCESS = 0x1f;

    /**
     * 写曲线数据到文件
     */
    protected static final int WRITE_TO_FILE = 0x22;

    protected String mTestedResult = "";

    protected int mIndex = 0;

    /**
     * Rebuilt from string resources on every onCreate and shared by all instances; each entry
     * lines up by index with ITEMS_CLASS, nine entries each.
     */
    protected static String[] ITEMS;

    protected static final Class<?>[] ITEMS_CLASS =
        { DoorTestActivity.class, Door2TestActivity.class, SlowRunTestActivity.class,
            HoistwaySwitchActivity.class, BrakingForceActivity.class, LeadrailEstimateActivity.class,
            BalanceChainActivity.class, BalanceCoefficientActivity.class, FastRunTestActivity.class };

    /**
     * Curve files in the elevator's record folder: writeDataToFile produces them, and getRecordMap
     * and isRecordFileExist read them.
     */
    private static final String DOWN_FILE_NAME = "down.csv";

    private static final String UP_FILE_NAME = "up.csv";

    /**
     * Read line by line by getRecordData from the same per-elevator folder.
     */
    protected static final String CALCULATED_FILE_NAME = "calculated.csv";

    /**
     * 测试是否通过
     */
    private boolean pass = false;

    /**
     * 测试的子项有没有全部检测完成
     */
    private boolean checkFinish = false;

    /**
     * pass and checkFinish are set by subclasses and read together by exitWithResult, which offers
     * saving only once the check is finished.
     */
    protected boolean isPass()
    {
        return pass;
    }

    protected void setPass(boolean isPass)
    {
        this.pass = isPass;
    }

    protected boolean isCheckFinish()
    {
        return checkFinish;
    }

    protected void setCheckFinish(boolean isCheckFinish)
    {
        this.checkFinish = isCheckFinish;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        parentActivity = (ExpertSystemMobileActivityGroup)getParent();
        mContext = this;

        ITEMS =
            new String[] { getString(R.string.test_dta), getString(R.string.test_d2ta), getString(R.string.test_srta),
                getString(R.string.test_hsa), getString(R.string.test_bfa), getString(R.string.test_lea),
                getString(R.string.test_bca), getString(R.string.test_sbca), getString(R.string.test_frta) };

        // The extra names a record file <itemName>.rst in getTestRecordDir(); when it is missing
        // or empty nothing is loaded and mTestedResult stays empty.
        String testItemName = getIntent().getStringExtra("testItemName");
        if (!TextUtils.isEmpty(testItemName))
        {
            File mRecord = new File(getTestRecordDir() + testItemName + ".rst");
            try
            {
                if (mRecord.isFile() && mRecord.exists())
                {
                    InputStreamReader isr = new InputStreamReader(new FileInputStream(mRecord));
                    BufferedReader br = new BufferedReader(isr);
                    String str = null;
                    StringBuilder sb = new StringBuilder();
                    while ((str = br.readLine()) != null)
                    {
                        // Keeps only the segment after the first underscore, which strips the
                        // pass_ or unpass_ prefix written by showSaveReportDlalog: "pass_Door OK"
                        // becomes "Door OK", and "pass_A_B" becomes "A"; lines without an
                        // underscore are kept whole.
                        if (str.contains("_") && str.split("_").length > 0)
                        {
                            str = str.split("_")[1];
                        }
                        sb.append(str + "\n");
                    }
                    isr.close();
                    // Every kept line ends with a newline and one more is added, so the loaded
                    // text ends with a blank line.
                    mTestedResult = sb.toString() + "\n";
                }
            }
            catch (Exception e)
            {
                // Read failures are only logged, and mTestedResult stays empty because it is
                // assigned only after the whole file has been read.
                e.printStackTrace();
            }
        }
        // Falls back to the service held by the activity group when BaseActivity has not already
        // supplied one.
        if (mBluetoothService == null)
        {
            mBluetoothService = ExpertSystemMobileActivityGroup.getBluetoothService();
        }

    }

    protected void dismissReadDataDialog()
    {
        if (dialogImageWaiting != null)
        {
            dialogImageWaiting.dismiss();
        }
    }

    protected String addIndex(String msg)
    {
        if (TextUtils.isEmpty(msg))
        {
            return "";
        }
        String tmpMsg = "";
        String[] msgArray = msg.split("\n");
        for (int i = 0; i < msgArray.length; i++)
        {
            if (!TextUtils.isEmpty(msgArray[i]))
            {
                mIndex++;
                tmpMsg = tmpMsg + DataUtil.changeToBig(mIndex) + msgArray[i] + "\n";
            }
        }
        return tmpMsg;
    }

    /**
     * 弹出等待弹出窗口
     *
     * @param title
     * @param message
     * @param tag
     */
    protected void showReadDataDialog(String title, String message, boolean tag)
    {
        // Each call replaces the stored reference, so dismissReadDataDialog closes only the most
        // recently shown dialog.
        dialogImageWaiting = new ESDialog(this);
        dialogImageWaiting.setIcon(R.drawable.es_dialog_icon);
        dialogImageWaiting.setTitle(title);
        dialogImageWaiting.setMessage(message);
        dialogImageWaiting.setImage(R.drawable.es_dialog_loading);
        dialogImageWaiting.setIsAnimation(true);
        // With tag true the dialog closes itself after 5000 ms and shows the timeout toast; with
        // false it stays open until dismissReadDataDialog is called.
        if (tag)
        {
            dialogImageWaiting.setTimeOut(5000L, new ESDialog.OnTimeOutListener()
            {
                @Override
                public void onTimeOut(ESDialog dlg)
                {
                    dlg.dismiss();
                    displayToast(getString(R.string.test_timeout));
                }
            });
        }
        dialogImageWaiting.show();
    }

    /**
     * parameter has the form code-part-bit, such as "F0-00-3". The first two parts find the row in
     * mAllParamsList, whose field 10 makeCommandCode turns into two address bytes, and the third
     * part is the bit index passed to ReadEnabledCommand. Fewer than three dash parts throws
     * ArrayIndexOutOfBoundsException, and a non-numeric bit throws NumberFormatException.
     */
    protected void readEnabledByName(String parameter, Handler handler, int valueType)
    {
        String[] str = parameter.split("-");
        String parameterCode = null;
        String paramStr = str[0] + "-" + str[1];
        String parBit = str[2];
        int parBits = Integer.parseInt(parBit);
        parameterCode = com.talnoria.expertsystem.mobile.common.util.DataUtil
            .makeCommandCode(ParamsDataUtil.getParDataByCode(paramStr, mAllParamsList)[10]);
        byte[] cmd = new byte[3];

        cmd[0] = com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(parameterCode)[0];
        cmd[1] = com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(parameterCode)[1];
        cmd[2] = 0x04;
        // When no service exists or it is not connected, nothing is sent and the handler never
        // receives a reply.
        mBluetoothService = mBluetoothService == null ? ExpertSystemMobileActivityGroup.getBluetoothService()
            : mBluetoothService;
        if (mBluetoothService != null)
        {
            if (mBluetoothService.isConnected())
            {
                // A valueType at or below zero passes 1 as the third constructor argument, and
                // anything above zero passes 3; setEnabledByName passes -10086, so its reads take
                // the first branch.
                if (valueType <= 0)
                {
                    ReadEnabledCommand cmdParameter = new ReadEnabledCommand(cmd, parBits, 1, handler, valueType);
                    mBluetoothService.sendCommand(cmdParameter);
                }
                else
                {
                    ReadEnabledCommand cmdParameter = new ReadEnabledCommand(cmd, parBits, 3, handler, valueType);
                    mBluetoothService.sendCommand(cmdParameter);
                }
            }
        }
    }

    /**
     * Changes one bit of a parameter by read-modify-write. It reads the current value through
     * readEnabledByName, sets bit parBits to fulldown, and writes the whole value back with
     * WriteParameterValueCommand, whose reply reaches handler tagged with cmdCode. The write
     * starts only inside the read callback, so it never runs before the current value has arrived.
     */
    protected void setEnabledByName(String parameter, Handler handler, boolean fulldown, int cmdCode)
    {
        String[] str = parameter.split("-");
        String paramStr = str[0] + "-" + str[1];
        String parBit = str[2];
        int parBits = Integer.parseInt(parBit);
        String parameterCode = com.talnoria.expertsystem.mobile.common.util.DataUtil
            .makeCommandCode(ParamsDataUtil.getParDataByCode(paramStr, mAllParamsList)[10]);
        readEnabledByName(parameter, new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                // A null payload means the read failed: the user sees a toast and no write is
                // sent. Replies with a payload but a what other than -10086 are ignored.
                if (msg.obj == null)
                {
                    String str = getResources().getString(R.string.setupwizard_dialog_reddelay_failure);
                    displayToast(str);
                }
                else if (msg.what == -10086)
                {
                    byte[] result = (byte[])msg.obj;
                    // Unpacks the reply into one flag per bit in DataUtil.getBooleanFrom order; a
                    // 4-byte reply gives 32 flags, and parBits must be below that count or the
                    // assignment below throws.
                    int totalLen = result.length * 8;
                    boolean[] param = new boolean[totalLen];
                    for (int i = 0; i < totalLen; i++)
                    {
                        param[i] = com.talnoria.expertsystem.mobile.common.util.DataUtil.getBooleanFrom(result, i);
                    }

                    param[parBits] = fulldown;

                    // The repacked bytes must number at least four, since bytes 0 to 3 are copied
                    // after the two address bytes into the six-byte payload.
                    byte[] full = com.talnoria.expertsystem.mobile.common.util.DataUtil.getBytesFrom(param);
                    byte[] value = new byte[6];
                    value[0] =
                        com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(parameterCode)[0];
                    value[1] =
                        com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(parameterCode)[1];
                    System.arraycopy(full, 0, value, 2, 4);
                    // The connection is checked again because it may have dropped while the read
                    // was pending.
                    if (mBluetoothService != null)
                    {
                        if (mBluetoothService.isConnected())
                        {
                            WriteParameterValueCommand cmdParameter = new WriteParameterValueCommand(value, handler, cmdCode);
                            mBluetoothService.sendCommand(cmdParameter);
                        }
                    }
                }
            }
        }, -10086);
    }

    /**
     * Builds a three-byte read request from a parameter row. Field 10 is a four-hex-digit code
     * whose two byte pairs are swapped, and field 11 gives the length byte: code "1234" with size
     * "2" yields 0x34, 0x12, 0x02. A code shorter than four characters throws, and a length above
     * 255 keeps only its low eight bits.
     */
    protected byte[] makeCommand(String[] paramarr)
    {
        String size = paramarr[11];
        String code = paramarr[10];
        int length = Integer.valueOf(size);
        char[] paramcode = code.toCharArray();
        StringBuffer sb = new StringBuffer();
        sb.append(paramcode[2]).append(paramcode[3]).append(paramcode[0]).append(paramcode[1]);

        byte[] format = com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(sb.toString());
        byte[] data = new byte[3];
        System.arraycopy(format, 0, data, 0, 2);
        data[2] = (byte)length;
        return data;
    }

    /**
     * Same byte layout as the row-based overload, but takes the code and the length directly.
     */
    protected byte[] makeCommand(String paramcode, int length)
    {
        char[] paramarr = paramcode.toCharArray();
        StringBuffer sb = new StringBuffer();
        sb.append(paramarr[2]).append(paramarr[3]).append(paramarr[0]).append(paramarr[1]);
        byte[] format = com.talnoria.expertsystem.mobile.common.util.DataUtil.convertHEXString2bytes(sb.toString());
        byte[] data = new byte[3];
        System.arraycopy(format, 0, data, 0, 2);
        data[2] = (byte)length;
        return data;
    }

    /**
     * Root of every per-elevator record folder; getTestRecordDir and getRecordData append the
     * elevator name to this same path.
     */
    protected String getBasePath()
    {
        return FilePath.SDCARD + "/电梯专家/elevatorTest/";
    }

    /**
     * Loads down.csv and up.csv into two maps from a distance key to the values recorded at that
     * key. They are returned as {down, up} in an Object[] that the caller must cast back to
     * LinkedHashMap<Float, ArrayList<Float>>, and both keep first-seen key order. If either file
     * is missing, both maps come back empty; an I/O or parse error leaves whatever was filled
     * before it.
     */
    protected Object[] getRecordMap()
    {
        LinkedHashMap<Float, ArrayList<Float>> downData = new LinkedHashMap<Float, ArrayList<Float>>();
        LinkedHashMap<Float, ArrayList<Float>> upData = new LinkedHashMap<Float, ArrayList<Float>>();
        String testRecordDir = getTestRecordDir();
        File mDown = new File(testRecordDir + DOWN_FILE_NAME);
        File mUp = new File(testRecordDir + UP_FILE_NAME);
        try
        {
            if (mUp.isFile() && mUp.exists() && mDown.isFile() && mDown.exists())
            {
                InputStreamReader istr = new InputStreamReader(new FileInputStream(mDown));
                BufferedReader dbr = new BufferedReader(istr);
                String datastr = null;
                float d = 0;
                float f = 0;
                ArrayList<Float> list = null;
                boolean first = true;
                while ((datastr = dbr.readLine()) != null)
                {
                    // Only the first two comma-separated columns are used; the third column
                    // written by writeDataToFile is ignored.
                    String[] dataarr = datastr.split(",");
                    float dis = Float.parseFloat(dataarr[0]);
                    float mm = Float.parseFloat(dataarr[1]);
                    // Down distances are first rounded to two decimals by MathExtend.round before
                    // bucketing, whereas up distances below go straight to parseToKey.
                    d = parseToKey(MathExtend.round(dis, 2, 4));
                    // f ends as the first down key and d as the last, since d is overwritten on
                    // every line.
                    if (first)
                    {
                        f = d;
                        first = false;
                    }
                    if (downData.containsKey(d))
                    {
                        list = downData.get(d);
                        list.add(mm);
                    }
                    else
                    {
                        list = new ArrayList<Float>();
                        list.add(mm);
                        downData.put(d, list);
                    }
                }
                istr.close();

                InputStreamReader isr = new InputStreamReader(new FileInputStream(mUp));
                BufferedReader br = new BufferedReader(isr);
                String str = null;
                while ((str = br.readLine()) != null)
                {
                    String[] strarr = str.split(",");
                    // An up sample is kept only when it lies more than 0.5 inside both ends, so
                    // nothing is kept unless the first down key exceeds the last by more than 1.0.
                    // For example, down keys running from 10.05 to 2.05 keep up distances between
                    // 2.55 and 9.55.
                    float dist = Float.parseFloat(strarr[0]);
                    float temp = Float.parseFloat(strarr[1]);
                    // 只取下行记录首末位置之间的上行数据
                    if (dist > d + 0.5f && dist < f - 0.5f)
                    {
                        float distance = parseToKey(dist);
                        if (upData.containsKey(distance))
                        {
                            list = upData.get(distance);
                            list.add(temp);
                        }
                        else
                        {
                            list = new ArrayList<Float>();
                            list.add(temp);
                            upData.put(distance, list);
                        }
                    }
                }
                isr.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new Object[] { downData, upData };
    }

    /**
     * Maps a distance to a bucket key 0.05 wide: after rounding down to a tenth and adding 0.05,
     * values above that midpoint move up another 0.05. So 3.23 gives 3.25, 3.27 exceeds 3.25 and
     * gives 3.30, and 3.25 stays 3.25. Keys are float sums, so map lookups depend on equal inputs
     * producing equal floats.
     */
    private float parseToKey(float d)
    {
        // 按0.1向下取整后偏移0.05作为分组键
        float tmpf = MathExtend.round(d, 1, 1) + 0.05f;
        if (d > tmpf)
        {
            tmpf += 0.05f;
        }
        return tmpf;
    }

    /**
     * Creates the three folder levels one at a time, parent first, because File.mkdir makes only
     * the last level of a path; it returns the elevator folder path with a trailing slash.
     */
    protected String makeTestRecordDir(String elevatorMode)
    {
        String testRecordPath = FilePath.SDCARD + "/电梯专家/";
        File testRecordDir = new File(testRecordPath);
        if (!testRecordDir.exists())
        {
            testRecordDir.mkdir();
        }
        String modelRecordPath = testRecordPath + "elevatorTest/";
        File modelRecordDir = new File(modelRecordPath);
        if (!modelRecordDir.exists())
        {
            modelRecordDir.mkdir();
        }
        String recordPath = modelRecordPath + elevatorMode + "/";
        File recordDir = new File(recordPath);
        if (!recordDir.exists())
            recordDir.mkdir();
        return recordPath;
    }

    /**
     * If the elevatorName extra is absent, string concatenation puts the text "null" into the
     * path.
     */
    protected String getTestRecordDir()
    {
        String elevatorName = getIntent().getStringExtra("elevatorName");
        return FilePath.SDCARD + "/电梯专家/elevatorTest/" + elevatorName + "/";
    }

    /**
     * Asks whether to save the result. OK deletes every file in the elevator folder whose name
     * starts with itemName, not only the old .rst, and then writes itemName.rst with text prefixed
     * by pass_ or unpass_, the prefix onCreate strips on reload. OK and Cancel both leave through
     * doBack, and a write failure is only logged before leaving.
     */
    protected void showSaveReportDlalog(final String elevatorName, final String itemName, final String text,
        final boolean pass)
    {
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(R.string.es_dlg_prompt);
        dialog.setMessage(R.string.test_save_result);
        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                File dir = new File(getBasePath() + elevatorName + "/");
                File[] files = dir.listFiles(new FileFilter()
                {

                    @Override
                    public boolean accept(File pathname)
                    {
                        String filename = pathname.getName();
                        if (filename.startsWith(itemName))
                        {
                            return true;
                        }
                        return false;
                    }
                });
                for (File file : files)
                {
                    file.delete();
                }
                try
                {
                    String recordFileName = itemName + ".rst";
                    FileWriter mFileWriter =
                        new FileWriter(getBasePath() + elevatorName + "/" + recordFileName);
                    if (pass)
                    {
                        mFileWriter.write("pass_" + text);
                    }
                    else
                    {
                        mFileWriter.write("unpass_" + text);
                    }
                    mFileWriter.flush();
                    mFileWriter.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                doBack();
            }
        });
        dialog.setNeutralButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                doBack();
            }
        });
        dialog.show();
    }

    /**
     * Returns every line of calculated.csv unchanged, or an empty list when the file is missing;
     * it builds the same folder path as getTestRecordDir.
     */
    protected ArrayList<String> getRecordData()
    {
        String elevatorName = getIntent().getStringExtra("elevatorName");
        String testRecordDir = FilePath.SDCARD + "/电梯专家/elevatorTest/" + elevatorName + "/";
        ArrayList<String> data = new ArrayList<String>();
        File mFile = new File(testRecordDir + CALCULATED_FILE_NAME);
        try
        {
            if (mFile.isFile() && mFile.exists())
            {
                InputStreamReader isr = new InputStreamReader(new FileInputStream(mFile));
                BufferedReader br = new BufferedReader(isr);
                String str = null;
                while ((str = br.readLine()) != null)
                {
                    data.add(str);
                }
                isr.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Calls BaseActivity's onBackPressed directly, so any subclass override of onBackPressed is
     * skipped when leaving from the save dialog.
     */
    private void doBack()
    {
        super.onBackPressed();
    }

    /**
     * Looks up parameterName in mAllParamsList and sends a read built by makeCommand, with the
     * reply arriving on handler. Unlike readEnabledByName, it sends without checking the
     * connection.
     */
    protected void readData(Handler handler, String parameterName, int valueType)
    {
        String[] parameterStr = ParamsDataUtil.getParDataByCode(parameterName, mAllParamsList);
        ReadParameterCommand cmdParameter = new ReadParameterCommand(makeCommand(parameterStr), valueType, handler);
        mBluetoothService.sendCommand(cmdParameter);
    }

    /**
     * An unfinished check leaves at once; a finished one goes through showSaveReportDlalog with
     * the current pass flag and the elevatorName and testItemName extras, which pick the record
     * file.
     */
    protected void exitWithResult(String text)
    {
        if (isCheckFinish())
        {
            showSaveReportDlalog(getIntent().getStringExtra("elevatorName"),
                getIntent().getStringExtra("testItemName"), text, isPass());
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * OK runs the given listener, while Cancel only dismisses the dialog.
     */
    protected void showConfirmDialog(String title, String content, DialogInterface.OnClickListener listener)
    {
        ESDialog confirmDlg = new ESDialog(this);
        confirmDlg.setTitle(title);
        confirmDlg.setMessage(content);
        confirmDlg.setPositiveButton(R.string.setting_btn_ok, listener);
        confirmDlg.setNegativeButton(R.string.setting_btn_cancel, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        confirmDlg.show();
    }

    protected void showConfirmDialog(String title, String content, DialogInterface.OnClickListener positive,
        DialogInterface.OnClickListener negative)
    {
        ESDialog confirmDlg = new ESDialog(this);
        confirmDlg.setTitle(title);
        confirmDlg.setMessage(content);
        confirmDlg.setPositiveButton(R.string.setting_btn_ok, positive);
        confirmDlg.setNegativeButton(R.string.setting_btn_cancel, negative);
        confirmDlg.show();
    }

    /**
     * True only when the status flag from mElevatorStatusData equals 2.
     */
    protected boolean isRepair()
    {
        return 2 == mElevatorStatusData.getLiftStatusFlag(this);
    }

    /**
     * Same request path as readData, fixed to parameter F0-00 with value type 1.
     */
    protected void readTopFloor(Handler handler)
    {
        String[] parameterStr = ParamsDataUtil.getParDataByCode("F0-00", mAllParamsList);
        ReadParameterCommand cmdParameter = new ReadParameterCommand(makeCommand(parameterStr), 1, handler);
        mBluetoothService.sendCommand(cmdParameter);
    }

    /**
     * Each entry is an underscore-separated triple such as "12.3_45_6", written as the CSV line
     * "12.3,45,6" into down.csv or up.csv, replacing any old file. The handler receives
     * WRITE_SUCCESS after a complete write or WRITE_FAILED on an IOException, so callers learn the
     * outcome only through messages.
     */
    protected void writeDataToFile(ArrayList<String> data, boolean isDown, Handler handler)
    {
        try
        {
            String fileName = "";
            if (isDown)
            {
                fileName = DOWN_FILE_NAME;
            }
            else
            {
                fileName = UP_FILE_NAME;
            }
            File f = new File(getTestRecordDir() + fileName);
            if (f.exists())
            {
                f.delete();
            }
            f.createNewFile();
            FileWriter fstr = new FileWriter(f);
            for (String curveData : data)
            {
                String[] datastr = curveData.split("_");
                fstr.write(datastr[0] + "," + datastr[1] + "," + datastr[2] + "\n");
            }
            fstr.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            handler.sendEmptyMessage(WRITE_FAILED);
            return;
        }
        handler.sendEmptyMessage(WRITE_SUCCESS);
    }

    /**
     * True only when both curve files exist, whereas getRecordMap additionally requires them to be
     * regular files.
     */
    protected boolean isRecordFileExist()
    {
        String dataUpPath = getTestRecordDir() + UP_FILE_NAME;
        String dataDownPath = getTestRecordDir() + DOWN_FILE_NAME;
        File dataUp = new File(dataUpPath);
        File dataDown = new File(dataDownPath);
        if (dataDown.exists() && dataUp.exists())
        {
            return true;
        }
        return false;
    }

    /**
     * Informational dialog whose OK listener does nothing itself.
     */
    protected void showDialog(String title, String message)
    {
        ESDialog dialog = new ESDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(R.string.setting_btn_ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        dialog.show();
    }

    /**
     * Last text passed to append, used to drop an immediate repeat.
     */
    protected String previousText = null;
    protected TextView tv_info;

    /**
     * Appends and scrolls only when info differs from the previous call's text, so appending "A",
     * "A", "B" shows "AB". tv_info and scrollView are never assigned in this class, so a subclass
     * must set them before the first call.
     */
    protected void append(String info)
    {
        if (!info.equals(previousText))
        {
            tv_info.append(info);
            scrollToBottom(scrollView);
        }
        previousText = info;
    }

    protected ScrollView scrollView;

    /**
     * ScrollView内容滚动到底部
     */
    protected void scrollToBottom(final ScrollView scroll)
    {
        // The scroll is posted rather than run directly, so it happens after the current message
        // finishes, once the appended text can be laid out. new Handler() binds to the calling
        // thread's Looper, so this must run on a thread that has one, such as the UI thread.
        Handler mHandler = new Handler();
        mHandler.post(new Runnable()
        {
            public void run()
            {
                // 将ScrollView滚动到底
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

}
