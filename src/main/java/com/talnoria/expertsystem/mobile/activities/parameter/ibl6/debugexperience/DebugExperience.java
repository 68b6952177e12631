/*
 * Shows a searchable, paged list of experience entries fetched from the
 * experience!listMobile.action endpoint, and opens a detail or question screen from it. asyncJson
 * starts a new query at offset 0 and clears the list. onMore calls asyncJson2 on a worker thread
 * to fetch the next page from the stored itemnum. Both turn the JSON reply into messages for
 * mUIHandler, which appends rows through assembleData, refreshes DataAdapter and tells
 * PullDownView that loading ended. A short page also queues WHAT_DID_MORE_NODATA, and taps and
 * long presses on rows reach showDetail through DataAdapter.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.talnoria.expertsystem.mobile.ExpertSystemMobileActivityGroup;
import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugExperience extends BaseActivity implements View.OnClickListener, PullDownView.OnPullDownListener, AdapterView.OnItemClickListener{
    private PullDownView mPullDownView;
    private ListView mListView;
    private ImageButton btn_search;
    private ImageButton btn_ask;
    /**
     * Backs DataAdapter; rows are only appended by assembleData on the handler and are cleared
     * when a new search reply arrives.
     */
    private ArrayList<ExperienceItem> dataList = new ArrayList<ExperienceItem>();
    private DataAdapter mDataAdapter;
    private EditText search_words;
    /**
     * Offset of the next page: asyncJson resets it to 0, then the itemnum each reply returns
     * replaces it, so asyncJson2 asks for the rows after those already shown.
     */
    private int itemnum = 0;

    /**
     * Created with the no-argument constructor while the activity is constructed, so messages are
     * handled on the main thread's looper, where the list and adapter may be touched.
     */
    private Handler mUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case WHAT_DID_LOAD_DATA:
                    if(msg.obj != null){
                        try {
                            // Appends rather than replaces; the clear in asyncJson's callback is
                            // what makes a new search start from an empty list.
                            assembleData((JSONArray)msg.obj, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mDataAdapter.notifyDataSetChanged();
                    }
                    // Runs even when msg.obj is null, as sent for a missing reply or a parse
                    // error, so the pull view leaves its loading state without new rows.
                    mPullDownView.notifyDidLoad();
                    break;
                case WHAT_DID_REFRESH:

                    break;
                case WHAT_DID_MORE:
                    // msg.obj is null when asyncJson2 got no reply or a parse error, and then only
                    // notifyDidMore runs.
                    if(msg.obj != null){
                        try {
                            assembleData((JSONArray)msg.obj, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mDataAdapter.notifyDataSetChanged();
                    }
                    mPullDownView.notifyDidMore();
                    break;
                //返回的list为空
                case WHAT_DID_MORE_NODATA:
                	mDataAdapter.notifyDataSetChanged();
                	 // Queued after a page of 1 to 9 rows, or alone for an empty page. The same
                	 // handler runs messages in order, so the rows are already added when the pull
                	 // view is told no more pages follow.
                	 mPullDownView.notifyDidMoreNoData();
                	break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_experience);

        search_words = (EditText)findViewById(R.id.search_words);
        btn_search = (ImageButton)findViewById(R.id.btn_search);
        btn_search.setOnClickListener(this);
        btn_ask = (ImageButton)findViewById(R.id.btn_ask);
        btn_ask.setOnClickListener(this);

        mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
        mPullDownView.setOnPullDownListener(this);
        mListView = mPullDownView.getListView();
        mDataAdapter = new DataAdapter();
        mListView.setAdapter(mDataAdapter);
        // The adapter handles both taps and long presses, so the activity's own onItemClick is
        // never registered with the list.
        mListView.setOnItemClickListener(mDataAdapter);
        mListView.setOnItemLongClickListener(mDataAdapter);
        mPullDownView.enableAutoFetchMore(true, 1);
        
        // Loads the first page at once, using the current search field text.
        asyncJson();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onMore() {
        // The fetch starts from a new thread after a fixed 2000 ms pause; an interrupt only cuts
        // the pause short, and the request still goes out.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                asyncJson2();
            }
        }).start();
    }

    private class DataAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
        LayoutInflater inflater;
        public DataAdapter() {
            inflater = LayoutInflater.from(DebugExperience.this);
        }
        @Override
        public int getCount() {
            return dataList.size();
        }
        @Override
        public ExperienceItem getItem(int position) {
            return dataList.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater
                        .inflate(R.layout.listview_question_items, null);
                holder.question = (TextView) convertView
                        .findViewById(R.id.question);
                holder.answer = (TextView) convertView
                        .findViewById(R.id.answer);
                holder.updatetime = (TextView) convertView
                        .findViewById(R.id.updatetime);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //获取问题
            holder.question.setText(getItem(position).getQuestion());
            //获取答案
            String answer = getItem(position).getAnswer();
            // The preview is flattened to one line and cut to 60 characters. A 75-character answer
            // shows its first 60 characters plus "...", 63 in all, while a 60-character answer is
            // shown whole.
            answer = answer.replace("\n", " ");
            if(answer.length()>60){
            	answer = answer.substring(0,60) + "...";
            }
            holder.answer.setText(answer);
            //获取时间
            holder.updatetime.setText(getItem(position).getUpdatetime());

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showDetail(getItem(position));
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
            // Does the same as a tap and returns true to consume the long press.
            showDetail(getItem(position));
            return true;
        }
    }

    private static class ViewHolder {
        TextView question;
        TextView answer;
        TextView updatetime;
    }

    /**
     * Message codes for mUIHandler; WHAT_DID_REFRESH is handled as a no-op.
     */
    private static final int WHAT_DID_LOAD_DATA = 0;
    private static final int WHAT_DID_REFRESH = 1;
    private static final int WHAT_DID_MORE = 2;
    private static final int WHAT_DID_MORE_NODATA = 3;

    //调取webservice查询经验库，刷新主界面的listview
    public void asyncJson() {
		Map<String,Object> params = new HashMap<String,Object>();
		
		params.put("search", search_words.getText().toString().trim());
		// A new search always restarts from the first page and sends 0 as its offset.
		itemnum = 0;
		params.put("itemnum", 0);
		String url = this.getString(R.string.web_url_2) +"experience!listMobile.action";
		
		AQuery aq = new AQuery(this);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				
				//数据每次全部刷新
				dataList.clear();
				// The list is cleared on every reply, even a missing one, and the adapter is told
				// at once, before the new page arrives through the handler.
				mDataAdapter.notifyDataSetChanged();
				// A missing reply still sends WHAT_DID_LOAD_DATA, with no rows, so the pull view
				// leaves its loading state.
				if(json==null){
					mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA).sendToTarget();
				}
				
				if(json!=null){
					try {
						// The server's itemnum replaces the local offset before the rows are
						// handled, so the next page starts where this one ended.
						itemnum = json.getInt("itemnum");
						JSONArray jsonlist = json.getJSONArray("list");
						int datalen = jsonlist.length();
						
						//查询区间为10，查询出的项目数为10的情况下刷新listview到handler
						if(datalen == 10){
							
							// A full page of 10 rows only loads them and leaves more pages
							// possible. 1 to 9 rows also send WHAT_DID_MORE_NODATA, and 0 rows
							// send only that.
							Message message = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
							message.obj = jsonlist;
		                    message.sendToTarget();
						}else if(datalen < 10 && datalen > 0){
							
							Message message = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
							message.obj = jsonlist;
		                    message.sendToTarget();
		                    
		                    Message message1 = mUIHandler.obtainMessage(WHAT_DID_MORE_NODATA);
		                    message1.sendToTarget();
						}
						
						//无数据的情况
						else{
							Message message = mUIHandler.obtainMessage(WHAT_DID_MORE_NODATA);
    						message.sendToTarget();
						}
						
						
						
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed reply ends the load without rows.
						mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA).sendToTarget();
					}
				}
			}
		});
	}
    
    //一些列表的懒加载，调用webservice再插入经验项到listview中
    public void asyncJson2() {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("search", search_words.getText().toString().trim());
		// Unlike asyncJson, sends the stored offset so the server returns the rows after those
		// already listed.
		params.put("itemnum", itemnum);
		String url = this.getString(R.string.web_url_2) +"experience!listMobile.action";
		
		AQuery aq = new AQuery(this);
		aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json!=null){
					try {
						itemnum = json.getInt("itemnum");
						JSONArray jsonlist = json.getJSONArray("list");
						int datalen = jsonlist.length();
						//查询区间为10，查询出的项目数为10的情况下刷新listview到handler
						if(datalen == 10){
							
							// Same page-size rule as asyncJson, but rows arrive as WHAT_DID_MORE,
							// so the pull view's more state is the one ended.
							Message message = mUIHandler.obtainMessage(WHAT_DID_MORE);
							message.obj = jsonlist;
		                    message.sendToTarget();
						}else if(datalen < 10 && datalen > 0){
							
							Message message = mUIHandler.obtainMessage(WHAT_DID_MORE);
							message.obj = jsonlist;
		                    message.sendToTarget();
		                    
		                    Message message1 = mUIHandler.obtainMessage(WHAT_DID_MORE_NODATA);
		                    message1.sendToTarget();
						}
						
						//无数据的情况
						else{
							Message message = mUIHandler.obtainMessage(WHAT_DID_MORE_NODATA);
    						message.sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mUIHandler.obtainMessage(WHAT_DID_MORE).sendToTarget();
					}
				} else {
					// A missing reply sends WHAT_DID_MORE without rows, which ends the more state
					// with nothing appended.
					mUIHandler.obtainMessage(WHAT_DID_MORE).sendToTarget();
				}
			}
		});
	}
    //解析获取到的json为item
    private boolean assembleData(JSONArray jsondata, boolean isCache) throws JSONException {
    	
        // Reads id, question, answer, keywords and updatetime from each element. getString throws
        // JSONException if a key is missing, and rows read before that element stay in dataList.
        for (int i=0; i<jsondata.length(); i++) {
        	JSONObject object = jsondata.getJSONObject(i);
            ExperienceItem item = new ExperienceItem();
            item.setId(object.getString("id"));
            item.setQuestion(object.getString("question"));
            item.setAnswer(object.getString("answer"));
            item.setKeywords(object.getString("keywords"));
            item.setUpdatetime(object.getString("updatetime"));
            dataList.add(item);
        }
        return false;
    }
    //进入查询详情
    private void showDetail(ExperienceItem item) {
        // The cast requires this activity to run inside ExpertSystemMobileActivityGroup, through
        // which the next screen is launched.
        ExpertSystemMobileActivityGroup activityGroup = (ExpertSystemMobileActivityGroup) getParent();
        
        String question = item.getQuestion();
        String answer = item.getAnswer();
        String keywords = item.getKeywords();

        Intent intent = new Intent(this, DebugExperienceDetail.class);
        // Only question and answer travel in the intent; DebugExperienceDetail reads these same
        // two keys.
        intent.putExtra("question", question);
        intent.putExtra("answer", answer);
        
        activityGroup.launchNewActivityWithoutPermission(intent);
        setIntentForReturn(getIntent());
    }
    //进入用户提问问答界面
    private void showAsk() {
        ExpertSystemMobileActivityGroup activityGroup = (ExpertSystemMobileActivityGroup) getParent();
        // FeedbackActivity is launched through the same activity group as the detail screen.
        Intent intent = new Intent(this, FeedbackActivity.class);
        
        activityGroup.launchNewActivityWithoutPermission(intent);
        setIntentForReturn(getIntent());
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	//查询按钮、提问按钮事件
	@Override
	public void onClick(View v) {
		// Search restarts the list from offset 0; the ask button opens the question screen.
		switch (v.getId()) {
			case R.id.btn_search:
				asyncJson();
				break;
			case R.id.btn_ask:
				showAsk();
				break;
		}
	}
}
