/*
 * Abstract AsyncTask base that gives subclasses blocking helpers which fetch a URL's response body
 * as a String. GETStringfromURL and POSTStringfromURL build the request with JSON and gzip headers
 * and pass it to executeRequest. executeRequest runs it on a fresh AndroidHttpClient, decompresses
 * gzip bodies, reports the download percentage through publishProgress and returns the text or
 * null. The helpers block on network I/O, so they belong in doInBackground, and the 0–100 values
 * arrive in onProgressUpdate.
 */
package ch.talvotro.app.helper;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.UnsupportedCharsetException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public abstract class RESTTask<Result> extends AsyncTask<String, Integer, Result>{
    private static final String TAG = RESTTask.class.getSimpleName();
    /**
     * Debug switch; while true, every request logs its status code and the total count read.
     */
    private final static boolean D = true;

    private final static int CONNECTION_TIMEOUT = 5000;
    private final static int SOCKET_TIMEOUT = 5000;

	/**
	 * Returns the full body text, or null when the response has no entity, the entity has no
	 * stream, or an exception is caught. Non-2xx status codes are only logged, so an error body is
	 * returned like any other. Both timeouts are 5000 ms, one for connecting and one for each
	 * socket read.
	 */
	private String executeRequest(HttpUriRequest request) {
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        request.setParams(httpParameters);
        
        // A new client for each call, closed in the outer finally whatever the outcome.
        HttpClient client = AndroidHttpClient.newInstance("Android");

        try {
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            
            if(D) Log.d(TAG, "Server response for url " + request.getURI() + ": " + status);
            
            HttpEntity entity = response.getEntity();
            if (entity != null) {
            	InputStream inputStream = null;
                String contentEncoding = null;
                // Only the first Content-Encoding header is checked, and a gzip value in any case
                // switches to decompressing the stream.
                if(response.containsHeader("Content-Encoding")) {
                	contentEncoding = response.getFirstHeader("Content-Encoding").getValue();
                }
                try {
                    long contentLength = entity.getContentLength();
                    inputStream = entity.getContent();
                    if (inputStream == null) {
                    	Log.d(TAG,"unable to download: "+request.getURI());
                        return null;
                    }

                    if(contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                        inputStream = new GZIPInputStream(inputStream);
                        // The length counts compressed bytes, not the characters read below.
                        contentLength = -1;
                    }
                    
                    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                    char[] buffer = new char[1024];
                    StringBuilder total = new StringBuilder();
                    int len = 0;
                    int fullLen = 0;
                    // Reads in chunks of up to 1024 chars. Percentage example: 512 read of a 2048
                    // length gives 512*100/2048 = 25. The 100L makes the multiplication long so
                    // that large bodies do not overflow int.
                    while ((len = r.read(buffer)) > 0) {
                        total.append(buffer, 0, len);
                        fullLen = fullLen + len;
                        // content length is unknown (-1) for chunked responses
                        if (contentLength > 0) {
                            publishProgress((int) (fullLen * 100L / contentLength));
                        }
                    	// On cancellation the loop stops, and the text read so far is still
                    	// returned.
                    	if (isCancelled()) break;
                    }

                    if(D) Log.d(TAG, "Read "+fullLen+" bytes in total");
                    
                    return total.toString();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Aborting drops the connection so that nothing is left half-read before the client is
            // closed in finally.
            request.abort();
            Log.w(TAG, "I/O error while retrieving file from " + request.getURI(), e);
        } catch (IllegalStateException e) {
            request.abort();
            Log.w(TAG, "Incorrect URL: " + request.getURI());
        } catch (Exception e) {
            request.abort();
            Log.w(TAG, "Error while retrieving file from " + request.getURI(), e);
        } finally {
            if ((client instanceof AndroidHttpClient)) {
                ((AndroidHttpClient) client).close();
            }
        }
        return null;
	}
	
	/**
	 * Asks for gzip so that executeRequest's decompression path can apply, and asks for a JSON
	 * response.
	 */
	protected String GETStringfromURL(String url) {
        HttpGet getRequest = new HttpGet(url);
        getRequest.setHeader("Accept-Encoding", "gzip");
        getRequest.setHeader("Accept", "application/json");

        return executeRequest(getRequest);
	}
	
	/**
	 * jsonData must be non-null because its toString is called. The body is its JSON text encoded
	 * as UTF-8, with a matching Content-Type.
	 */
	protected String POSTStringfromURL(String url, JSONObject jsonData) {
        HttpEntity jsonEntity = null;
		try {
			jsonEntity = new StringEntity(jsonData.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		
		HttpPost postRequest = new HttpPost(url);
		postRequest.setHeader("Accept-Encoding", "gzip");
		postRequest.setHeader("Accept", "application/json");
		postRequest.setHeader("Content-Type", "application/json");
		postRequest.setEntity(jsonEntity);
		
        return executeRequest(postRequest);
	}
}
