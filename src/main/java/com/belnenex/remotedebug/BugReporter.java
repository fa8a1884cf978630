/*
 * Posts one crash report as a UTF-8 URL-encoded form with six fields. It uses a fresh HTTP client
 * with 3-second connect and read timeouts. It returns true only when the server answers with
 * status 200.
 */
package com.belnenex.remotedebug;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class BugReporter {
	public static boolean sendReport(String apkName,String versionCode,String mainPackage,String deviceMsg,String stackTrace){
		boolean success = false;
		BasicHttpParams httpParams = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(httpParams,  
		        3000);  
		HttpConnectionParams.setSoTimeout(httpParams, 3000);  
		HttpConnectionParams.setSocketBufferSize(httpParams,  
		        8192);
		DefaultHttpClient client = new DefaultHttpClient();
	    client.setParams(httpParams);
	    
		HttpPost post = new HttpPost("http://reports.example:8001/app/bugreport/interface.php");
		
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("security_token","YOUR_SECURITY_TOKEN"));
		params.add(new BasicNameValuePair("apk_name",apkName));
		params.add(new BasicNameValuePair("version_code",versionCode));
		params.add(new BasicNameValuePair("main_package",mainPackage));
		params.add(new BasicNameValuePair("device_msg",deviceMsg));
		params.add(new BasicNameValuePair("stack_trace",stackTrace));
		
		try {
			// Form fields are percent-encoded in UTF-8.
			HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			
			if (response != null) {
				StatusLine status = response.getStatusLine();
				// Any other status counts as failure, including other 2xx codes.
				if (status != null && status.getStatusCode() == 200) {
					success = true;
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Each caught exception is printed and leaves success false.
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after success or any of the caught exceptions and releases the client's
		// connections.
		client.getConnectionManager().shutdown();
		
		return success;
	}
	
}
