/*
 * Fetches a URL's text on a background thread, then on the UI thread ends any pull-to-refresh
 * animation and reports success or failure to a handler. An empty or null response counts as
 * failure. setTaskHandler must be called before the task finishes, because onPostExecute uses the
 * handler without a null check.
 */
package com.lorvatia.mrj.tools;

import android.os.AsyncTask;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lorvatia.mrj.interf.HttpTaskHandler;

public class UpdateTask extends AsyncTask<String, Void, String> {

	PullToRefreshListView listView;
	HttpTaskHandler taskHandler;
	public UpdateTask(PullToRefreshListView listView) {
		this.listView=listView;
	}

	@Override
	protected String doInBackground(String... params) {

		String url=params[0];
		String json=null;
		try {
			json = NetUtils.getStringFromUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return json;
	}
	
	@Override
	protected void onPostExecute(String json) {
		if(listView!=null){
			listView.onRefreshComplete();
		}

		if(json!=null&&!json.equals("")){
				taskHandler.taskSuccessful(json);
		}else{
				taskHandler.taskFailed();
		}
	}

	
	public void setTaskHandler(HttpTaskHandler taskHandler) {
		this.taskHandler = taskHandler;
	}
 

}
