package ait.com.locationfaker;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpRetriever {

    private DefaultHttpClient client;

    public HttpRetriever(){

        this.client = new DefaultHttpClient();

    }

    /**
     * Returns the response body as a string only for status 200 with a body. It returns null for
     * any other status, for a missing body, or after an IOException, in which case the request is
     * aborted.
     */
    public String retrieve(String url){

        String responseContent = null;
        HttpGet getRequest = new HttpGet(url);

        try {

            HttpResponse getResponse = client.execute(getRequest);

            final int statusCode = getResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {

                HttpEntity getResponseEntity = getResponse.getEntity();
                if (getResponseEntity != null) {

                    responseContent = EntityUtils.toString(getResponseEntity);
                }
            }

        } catch (IOException e) {
            getRequest.abort();
        }

        return responseContent;
    }
}
