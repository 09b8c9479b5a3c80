package com.bralatix.telematics.core;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.bralatix.drivekit.Logger;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.utils.Digest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Provides a helper class for making HTTP GET, POST and PUT requests where the client sends and/or
 * receives data in JSON format and may send gzipped data.
 * <p>
 * The data must be serialisable by the Gson library, using the {@link #decodeResponseAs(Class)}
 * method.
 * 
 */
public class HTTPJSONRequest {

    // --------------------------------------------------------------------------------------------- Private Static Constants

    private static final String LOG_TAG = "HTTPJSONRequest";
    private static final int LOGGING_LEVEL = 0;

    private static final String HTTP_HEADER_AUTHORISATION = "Authorization";
    private static final String HTTP_HEADER_APP_TOKEN = "X-MyDrive-App-Token";
    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final String HTTP_HEADER_SUBSCRIPTION_ID = "X-SUBSCRIPTION-ID";
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    private static final String MIME_TYPE_JSON = "application/json";
    private static final String HTTP_HEADER_MD5_CHECKSUM = "X-MD5-CHECKSUM";
    private static final String HTTP_HEADER_CONTENT_ENCODING = "Content-Encoding";
    private static final String CONTENT_ENCODING_GZIP = "gzip";
    private static final String MIME_TYPE_GZIP = "application/gzip";
    
    public static final int HTTP_STATUS_CODE_MIN_OK = HttpStatus.SC_OK;
    /**
     * The OK range is 200 to 299 inclusive.
     */
    public static final int HTTP_STATUS_CODE_MAX_OK = HttpStatus.SC_MULTIPLE_CHOICES - 1;

    public static final int HTTP_STATUS_CODE_MIN_CLIENT_ERROR = HttpStatus.SC_BAD_REQUEST;
    /**
     * Client errors are 400 to 499 inclusive.
     */
    public static final int HTTP_STATUS_CODE_MAX_CLIENT_ERROR = HttpStatus.SC_INTERNAL_SERVER_ERROR - 1;
    
    public static final int HTTP_STATUS_CODE_MIN_SERVER_ERROR = HttpStatus.SC_INTERNAL_SERVER_ERROR;
    /**
     * Server errors are 500 to 599 inclusive.
     */
    public static final int HTTP_STATUS_CODE_MAX_SERVER_ERROR = 599;
        
    public static final int HTTP_STATUS_CODE_OK = HttpStatus.SC_OK;    
    public static final int HTTP_STATUS_CODE_CREATED = HttpStatus.SC_CREATED; 
    
    public static final int HTTP_STATUS_CODE_BAD_REQUEST = HttpStatus.SC_BAD_REQUEST;
    public static final int HTTP_STATUS_CODE_UNAUTHORISED = HttpStatus.SC_UNAUTHORIZED;
    public static final int HTTP_STATUS_CODE_FORBIDDEN = HttpStatus.SC_FORBIDDEN;
    public static final int HTTP_STATUS_CODE_NOT_FOUND = HttpStatus.SC_NOT_FOUND; 
    public static final int HTTP_STATUS_CODE_CONFLICT = HttpStatus.SC_CONFLICT;
    
    public static final int HTTP_STATUS_CODE_SERVICE_UNAVAILABLE = HttpStatus.SC_SERVICE_UNAVAILABLE;
    
    // --------------------------------------------------------------------------------------------- Public Constants
    public static final String ERROR_MESSAGE_INVALID_ERROR_TYPE = "Invalid error type"; 

    // --------------------------------------------------------------------------------------------- Private Member Variables

    private String mURL;
    /**
     * Built once at construction. A trip key stored in DataAgent later is not picked up by this
     * instance.
     */
    private String mAuthKey;
    private HttpClient mHTTPClient;

    /**
     * The POST and PUT objects are reused across calls. setHeader replaces a header of the same
     * name, but a header set by an earlier call and not set again stays on the object until setUp
     * recreates it.
     */
    private HttpPost mHTTPPost;
    private HttpResponse mHTTPResponse;
    /**
     * Cleared before each request. It must not be cleared after execute, because execute may
     * already have read and cached an error body.
     */
    private String mResponseAsString;
    private HttpPut mHTTPPut;

    // --------------------------------------------------------------------------------------------- Getters/Setters

    /**
     * @return The URL currently used to make a request.
     */
    public String getUrl() {
        return mURL;
    }

    /**
     * Creates the auth key used by the {@link #HTTPJSONRequest(String)} constructor.
     * 
     * @return Authentication key
     */
    private static String createAuthKey() {
        // Basic authorisation with the trip key as user name and an empty password.
        String authString = "basic "
                + Base64.encodeToString((DataAgent.getTripKey() + ":").getBytes(), 0).trim();
        return authString;
    }

    /**
     * Default constructor
     * 
     * @param url The URL of the API endpoint.
     */
    public HTTPJSONRequest(String url) {
        setUp(url);
        // Reads the trip key from DataAgent, so DataAgent must be initialised before this
        // constructor is used.
        mAuthKey = createAuthKey();
    }

    /**
     * Alternative constructor that accepts the authKey, and hence might be used by client code
     * 
     * @param url The URL of the API endpoint.
     * @param authKey The authorisation key to use, which is put into "Authorization" header field. 
     */
    public HTTPJSONRequest(String url, String authKey) {
        setUp(url);
        mAuthKey = authKey;
    }

    /**
     * Common set up used by the constructors and {@link #setUrl(String)}
     * 
     * @param url The URL of the API endpoint.
     */
    private void setUp(String url) {
        mURL = url;
        // Each setUp makes a new client and new request objects. setUrl therefore discards the
        // earlier ones, but keeps mAuthKey.
        mHTTPClient = new DefaultHttpClient();
        mHTTPPost = new HttpPost(url);
        mHTTPPut = new HttpPut(url);
    }

    /**
     * Perform an HTTP GET request, assuming the target is a JSON endpoint. The response is stored
     * and can be read with {@link #decodeResponseAs(Class)}.
     * 
     * @return HttpStatus code
     * @throws ClientProtocolException
     * @throws IOException
     */
    public int get() throws ClientProtocolException, IOException {
        HttpGet httpGet = new HttpGet(mURL);
        // Null data means no Content-Type and no MD5 header on a GET.
        attachCommonHeadersForData(httpGet, null);
        mResponseAsString = null;
        return execute(httpGet);
    }

    /**
     * Perform an HTTP POST request with a JSON string as the body. Returns the responses HTTP
     * status code; the response is stored and can be read with {@link #decodeResponseAs(Class)}.
     * 
     * @return HttpStatus code
     * @throws ClientProtocolException
     * @throws IOException
     */
    public int post(String json) throws ClientProtocolException, IOException {
        attachCommonHeadersForData(mHTTPPost, json);
        // The body uses the platform default charset from String.getBytes.
        attachPostEntity(json.getBytes());
        mResponseAsString = null;
        return execute(mHTTPPost);
    }

    /**
     * Perform an HTTP PUT request with a JSON string as the body. Returns the responses HTTP
     * status code; the response is stored and can be read with {@link #decodeResponseAs(Class)}.
     * 
     * @return HttpStatus code
     * @throws ClientProtocolException
     * @throws IOException
     */
    public int put(String json) throws ClientProtocolException, IOException {
        attachCommonHeadersForData(mHTTPPut, json);
        attachPutEntity(json.getBytes());
        mResponseAsString = null;
        return execute(mHTTPPut);
    }

    /**
     * Perform an HTTP POST request with a gzipped data as the body, attach header lines to the
     * request that declare what the "md5sum" was of the uncompressed data. Returns the responses
     * HTTP status code.
     * 
     * @return HttpStatus code
     * @throws ClientProtocolException
     * @throws IOException
     */
    public int postGzipped(byte[] gzippedData, String originalDataMD5String) throws ClientProtocolException, IOException {
        // The MD5 given is that of the uncompressed data. Passing it also sets the JSON
        // Content-Type header.
        attachCommonHeaders(mHTTPPost, originalDataMD5String);
        mHTTPPost.setHeader(HTTP_HEADER_CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
        attachPostEntity(gzippedData);
        mResponseAsString = null;
        return execute(mHTTPPost);
    }

    /**
     * Perform an HTTP POST request with a gzipped file as the body. Returns the responses HTTP
     * status code.
     * 
     * @return HttpStatus code
     * @throws ClientProtocolException
     * @throws IOException
     */
    public int postGzipped(File file) throws ClientProtocolException, IOException {
        // With no MD5, neither the checksum nor the Content-Type header is set. The entity carries
        // application/gzip.
        attachCommonHeaders(mHTTPPost, null);
        mHTTPPost.setHeader(HTTP_HEADER_CONTENT_ENCODING, CONTENT_ENCODING_GZIP);
        attachPostEntity(file);
        mResponseAsString = null;
        return execute(mHTTPPost);
    }

    /**
     * Executes the request, stores the response in {@link #mHTTPResponse} and logs the response
     * body if the status code is not in the OK range.
     * 
     * @param httpUriRequest The HttpGet, HttpPost or HttpPut representing the current request.
     * @return the raw HTTP status code
     * @throws ClientProtocolException
     * @throws IOException
     */
    private int execute(HttpUriRequest httpUriRequest) throws ClientProtocolException, IOException {
        // The response is stored even for error statuses, so getResponse and decodeResponseAs
        // still work after a failure.
        mHTTPResponse = mHTTPClient.execute(httpUriRequest);
        StatusLine statusLine = mHTTPResponse.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // The body of any status outside 200 to 299 is read and logged here. It is cached, because
        // the entity stream can be read only once.
        if ((statusCode < HTTP_STATUS_CODE_MIN_OK) || (statusCode > HTTP_STATUS_CODE_MAX_OK)) {
            String responseAsString = getResponseAsString();
            Logger.e(LOG_TAG, responseAsString);
        }
        return statusCode;
    }

    /**
     * Attach common headers to any generic HttpUriRequest. If postDataRawMD5Sum is given, the JSON
     * content type and the MD5 checksum header are attached as well.
     * 
     * @param httpUriRequest The HttpGet, HttpPost or HttpPut representing the current request.
     * @param postDataRawMD5Sum The MD5 sum of the uncompressed JSON, or null.
     */
    private void attachCommonHeaders(HttpUriRequest httpUriRequest, String postDataRawMD5Sum) {
        Logger.d(LOG_TAG, "Assigning content headers");

        // These three headers are set on every request type.
        httpUriRequest.setHeader(HTTP_HEADER_USER_AGENT, StaticConfig.getUserAgent());
        httpUriRequest.setHeader(HTTP_HEADER_APP_TOKEN, StaticConfig.getAppToken());
        httpUriRequest.setHeader(HTTP_HEADER_AUTHORISATION, mAuthKey);

        // The JSON content type and checksum are sent only when an MD5 is given.
        if (postDataRawMD5Sum != null) {
            httpUriRequest.setHeader(HTTP_HEADER_CONTENT_TYPE, MIME_TYPE_JSON);
            httpUriRequest.setHeader(HTTP_HEADER_MD5_CHECKSUM, postDataRawMD5Sum);
        }

        String subscriptionId = DataAgent.getSubscriptionId();
        // The subscription header is sent only when DataAgent holds a subscription id.
        if (subscriptionId != null) {
            httpUriRequest.setHeader(HTTP_HEADER_SUBSCRIPTION_ID, subscriptionId);
        }
    }

    /**
     * Utility method that generates an MD5 string from the JSON string provided when used with the
     * attachCommonHeaders(HttpUriRequest, String).
     * 
     * @param postData
     */
    private void attachCommonHeadersForData(HttpUriRequest httpUriRequest, String postData) {
         // Null data gives a null MD5, which leaves out the JSON and checksum headers.
         String postDataRawMD5Sum = (null == postData)? null : Digest.digestMd5(postData);
        attachCommonHeaders(httpUriRequest, postDataRawMD5Sum);
    }

    /**
     * Utility function, to load up {@link #mHTTPPost} entity object with JSON bytes.
     * 
     * @param postData The bytes to use to populate the payload.
     */
    private void attachPostEntity(byte[] postData) {
        ByteArrayEntity entity = new ByteArrayEntity(postData);
        entity.setContentType(MIME_TYPE_JSON);
        // Not chunked, so the length is sent from the byte array size.
        entity.setChunked(false);
        mHTTPPost.setEntity(entity);
    }

    /**
     * Utility function, to load up {@link #mHTTPPost} entity object with a gzipped file.
     * 
     * @param postDataFile The file to use as the payload.
     */
    private void attachPostEntity(File postDataFile) {
        FileEntity entity = new FileEntity(postDataFile, MIME_TYPE_GZIP);
        mHTTPPost.setEntity(entity);
    }

    /**
     * Utility method to load up {@link #mHTTPPut} entity object with JSON bytes.
     * 
     * @param putData The raw JSON bytes for the PUT request.
     */
    private void attachPutEntity(byte[] putData) {
        Logger.d(LOG_TAG, "attachPutEntity()");

        ByteArrayEntity entity = new ByteArrayEntity(putData);
        entity.setContentType(MIME_TYPE_JSON);
        entity.setChunked(false);
        mHTTPPut.setEntity(entity);

    }

    String getResponseAsString() throws IOException {
        // Caching lets later calls return the same text after the one-shot entity stream is used
        // up. With no response or no entity, the result is "<no response>".
        if (null == mResponseAsString) {
            String response = "<no response>";
            HttpResponse httpResponse = getResponse();
            if (null != httpResponse) {
                HttpEntity httpResponseEntity = httpResponse.getEntity();
                if (null != httpResponseEntity) {
                    response = streamToString(httpResponseEntity.getContent());
                }
            }
            mResponseAsString = response;
        }

        return mResponseAsString;
    }

    <E> E decodeResponseAs(String responseText, Class<E> clazz) throws JsonSyntaxException, IllegalStateException, IOException {
        E responseObject = null;
        // Returns null if no request has been executed yet or the text is null.
        if ((null != responseText) && (null != mHTTPResponse)) {
            Gson gson = new Gson();
            responseObject = gson.fromJson(responseText, clazz);
        }
        return responseObject;
    }

    public <E> E decodeResponseAs(Class<E> clazz) throws JsonSyntaxException, IllegalStateException, IOException {
        return decodeResponseAs(getResponseAsString(), clazz);
    }

    public <E> E decodeResponseAs(Type type) throws JsonSyntaxException, IllegalStateException, IOException {
        E responseObject = null;
        // The Type overload serves generic targets, such as lists, that a Class cannot express.
        if (null != mHTTPResponse) {
            String responseText = getResponseAsString();
            Gson gson = new Gson();
            responseObject = gson.fromJson(responseText, type);
        }
        return responseObject;
    }

    public HttpResponse getResponse() {
        return mHTTPResponse;
    }

    /**
     * If you want to recycle the HTTPJSONRequest to hit a new URL effectively call it as if you
     * had used a constructor and it will configure the object itself
     * 
     * @param url The URL of the API endpoint.
     */
    public void setUrl(String url) {
        setUp(url);
    }

    /**
     * Extract the authKey from an instance of this class, to be reused later.
     * 
     * @return Authentication key
     */
    public String getAuthKey() {
        return mAuthKey;
    }

    /**
     * Transform an input stream into a string using the Apache commons library
     * 
     * @param inputStream input stream to be transformed
     * @return String that represents the input stream
     * @throws IOException
     */
    private String streamToString(InputStream inputStream) throws IOException {
        String jsonString = null;
        // A null stream yields placeholder text rather than null.
        if (null == inputStream) {
            jsonString = "<null input stream>";
        } else {
            StringWriter writer = new StringWriter();
            // IOUtils.copy to a Writer decodes the stream with the platform default charset.
            IOUtils.copy(inputStream, writer);
            jsonString = writer.toString();
        }
        return jsonString;
    }
}
