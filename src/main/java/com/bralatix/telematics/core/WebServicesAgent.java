/*
 * Wraps the telematics server's HTTP JSON API for the app: activation, registration-data updates,
 * trip upload and download, profile retrieval, dynamic configuration, and a heartbeat whose
 * response carries server commands. Each public call builds an HTTPJSONRequest from StaticConfig's
 * base URL or from a URL the server supplied. Where needed it signs the request with DataAgent's
 * activated auth key, sends it, and maps the HTTP status plus any decoded secondary error code to
 * a result enum or boolean. Successful responses are decoded into the nested JSON classes and
 * handed to DataAgent for storage. activate is the call that saves the authorisation config data,
 * and the authenticated calls read their key through DataAgent.getActivatedAuthKey. One shared
 * instance is reached through getInstance.
 */
package com.bralatix.telematics.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bralatix.drivekit.DateTimeHelper;
import com.bralatix.drivekit.Logger;
import com.bralatix.drivekit.Trip;
import com.bralatix.drivekit.UserProfile;
import com.bralatix.drivekit.WebServiceActivationResult;
import com.bralatix.drivekit.WebServiceProfileResult;
import com.bralatix.drivekit.WebServiceUpdateResult;
import com.bralatix.telematics.data.AuthorisationConfigData;
import com.bralatix.telematics.data.DataAgent;
import com.bralatix.telematics.data.DynamicConfig;
import com.bralatix.telematics.data.StaticConfig;
import com.bralatix.telematics.utils.TripDataBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class WebServicesAgent {

    private static final String LOG_TAG = "WebServicesAgent";
    private static final int LOGGING_LEVEL = 2;

    /**
     * Sent as the version field of every heartbeat body.
     */
    private static final int HEARTBEAT_VERSION_NUMBER = 4;

    /**
     * Message used when an error body cannot be decoded as either error shape.
     */
    private static final String ERROR_MESSAGE_UNKNOWN = "Unknown Error";

    /**
     * Secondary code for error bodies that carry no numeric code; no branch here compares against
     * -1, so such failures fall to each caller's generic result.
     */
    private static final int SECONDARY_CODE_UNKNOWN = -1;

    /**
     * Response header names read by authorizationConfigFromResponse after a successful activation;
     * each of the three must be present for the activation to be saved.
     */
    private static final String ACTIVATE_RESPONSE_HEADER_SUBSCRIPTION_ID =
            "x-mydrive-subscriptionid";
    private static final String ACTIVATE_RESPONSE_HEADER_DEVICE_AUTH_TOKEN =
            "x-mydrive-deviceauthorizationtoken";
    private static final String ACTIVATE_RESPONSE_HEADER_LINK = "link";

    /**
     * Path segments appended to StaticConfig.getAPIBaseURL(); API_NAME_UPDATE sends the update
     * call to the "data" resource.
     */
    private static final String API_NAME_ACTIVATE = "activate";
    private static final String API_NAME_PROFILE = "profile";
    private static final String API_NAME_TRIPS = "trips";
    private static final String API_NAME_UPDATE = "data";
    private static final String API_NAME_PROCESS_LOGS = "process_logs";
    private static final String API_NAME_HEARTBEAT = "heartbeat";

    /**
     * Query parameter that limits how many trips getTripsAndSaveToDatabase asks for.
     */
    private static final String API_PARAMETER_COUNT = "count";

    private static final float SCORE_THRESHOLD = 1.0f / 1000.0f;

    /**
     * Query flags for getTripDetailSucceeded; the first one added is joined with "?" and the
     * second with "&".
     */
    private static final String API_REQUEST_SIMPLIFIED_GEOMETRY = "simplified_geometry=1";
    private static final String API_REQUEST_MESSAGES = "messages=1";

    /**
     * Secondary codes carried in the "code" field of error bodies. Only COULD_NOT_AUTHORISE (4),
     * EMAIL_ALREADY_REGISTERED (8) and TRIAL_PERIOD_ENDED (9) change a result in this class; other
     * values only appear in log lines.
     */
    private static final int SECONDARY_CODE_OK = 0;
    private static final int SECONDARY_CODE_MISSING_FIELD = 1;
    private static final int SECONDARY_CODE_NO_POST = 2;
    private static final int SECONDARY_CODE_PROBLEM_SENDING_EMAIL = 3;
    private static final int SECONDARY_CODE_COULD_NOT_AUTHORISE = 4;
    private static final int SECONDARY_CODE_MISSING_REQUIRED_HEADER = 5;
    private static final int SECONDARY_CODE_INVALID_APP = 6;
    private static final int SECONDARY_CODE_INVALID_APP_TOKEN = 7;
    private static final int SECONDARY_CODE_EMAIL_ALREADY_REGISTERED = 8;
    private static final int SECONDARY_CODE_TRIAL_PERIOD_ENDED = 9;
    private static final int SECONDARY_CODE_RESOURCE_NOT_FOUND = 10;
    private static final int SECONDARY_CODE_COMMAND_NOT_FOUND = 11;
    private static final int SECONDARY_CODE_INCORRECT_ENDPOINT = 12;
    private static final int SECONDARY_CODE_INCORRECT_COMMAND_TYPE = 13;
    private static final int SECONDARY_CODE_COMMAND_ALREADY_PROCESSED = 14;
    private static final int SECONDARY_CODE_OTHER_COMMANDS_TO_PROCESS_FIRST = 15;
    private static final int SECONDARY_CODE_USER_CANNOT_REGISTER = 16;
    private static final int SECONDARY_CODE_API_CONNECTION_PROBLEM = 17;
    private static final int SECONDARY_CODE_SERVER_TEMPORARILY_UNAVAILABLE = 18;

    /**
     * Command types a heartbeat response may carry; heartbeatSuccessful compares each command's
     * type to these with equals, and a command of any other type is skipped without
     * acknowledgement.
     */
    private static final String COMMAND_TYPE_CONFIG = "config";
    private static final String COMMAND_TYPE_DEBUG_ON = "debug_on";
    private static final String COMMAND_TYPE_DEBUG_OFF = "debug_off";
    private static final String COMMAND_TYPE_TERMINATE = "terminate";
    private static final String COMMAND_TYPE_SUSPEND = "suspend";
    private static final String COMMAND_TYPE_UNSUSPEND = "unsuspend";


    /**
     * Context from the first getInstance call, kept for the life of the singleton and used for
     * DataAgent calls and the location service.
     */
    private Context mContext;

    /**
     * Outcome of getTripsAndSaveToDatabase; the two exception values separate protocol errors from
     * other I/O errors.
     */
    public enum GetTripsResult {
        SUCCEEDED,
        FAILED_NOT_AUTHORISED,
        FAILED_CLIENT_PROTOCOL_EXCEPTION,
        FAILED_IO_EXCEPTION,
        FAILED_OTHER
    }

    /**
     * Outcome of postTrip; the status range chooses between the client and server values, e.g. 404
     * gives FAILED_CLIENT_ERROR and 503 gives FAILED_SERVER_ERROR.
     */
    public enum PostTripResult {
        SUCCEEDED,
        FAILED_CLIENT_ERROR,
        FAILED_SERVER_ERROR,
        FAILED_OTHER_STATUS_CODE,
        FAILED_NO_NETWORK,
        FAILED_OTHER
    }

    /**
     * Lazily created singleton, guarded by the synchronized getInstance.
     */
    private static WebServicesAgent sWebServicesAgent;

    /**
     * Only the first call's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static synchronized WebServicesAgent getInstance(Context context) {
        if (sWebServicesAgent == null) {
            sWebServicesAgent = new WebServicesAgent(context);
        }
        return sWebServicesAgent;
    }

    /**
     * Serialises with the object's runtime class rather than T, so a HashMap argument is written
     * as a JSON object of its entries and a JSON class as its public fields. A null argument
     * throws NullPointerException at getClass.
     */
    private static <T> String objectToJSONString(T dataObject) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(dataObject, dataObject.getClass());
        return jsonString;
    }

    /**
     * Pairs the message and numeric secondary code pulled from a failed response, so callers can
     * log both and branch on the code.
     */
    private static class ErrorReturnData {
        private String mMessage;
        private int mCode;

        private ErrorReturnData(String message, int code) {
            mMessage = message;
            mCode = code;
        }

        private String getMessage() {
            return mMessage;
        }

        private int getCode() {
            return mCode;
        }
    }

    /**
     * Tries the two-field error shape first, {"error": ..., "code": n}, then the message-only
     * shape, and falls back to ERROR_MESSAGE_UNKNOWN with SECONDARY_CODE_UNKNOWN when neither
     * decodes. A decode exception is logged and treated like a null result. When the response body
     * string is null, only a log line is written and null is returned.
     */
    private static ErrorReturnData getErrorReturnData(HTTPJSONRequest jsonRequest)
            throws IOException {
        ErrorReturnData errorReturnData = null;

        String responseBodyContentString = jsonRequest.getResponseAsString();
        if (responseBodyContentString == null) {
            Logger.d("WebServicesAgent", "Could not decode error return data: no response body");
        } else {
            try {
                Error2JSON errorJSONData2 = jsonRequest.decodeResponseAs(
                        responseBodyContentString, Error2JSON.class);
                if (errorJSONData2 != null) {
                    errorReturnData = new ErrorReturnData(
                            errorJSONData2.error, errorJSONData2.code);
                }
            } catch (Exception e) {
                Logger.d("WebServicesAgent", "Failed to decode response as ErrorJSONData2: "
                        + e.toString());
            }
            // Reached only when the two-field shape gave nothing, so a body with just "error"
            // still yields its message, with code -1.
            if (errorReturnData == null) {
                try {
                    Error1JSON errorJSONData1 = jsonRequest.decodeResponseAs(
                            responseBodyContentString, Error1JSON.class);
                    if (errorJSONData1 != null) {
                        errorReturnData = new ErrorReturnData(
                                errorJSONData1.error, SECONDARY_CODE_UNKNOWN);
                    }
                } catch (Exception e) {
                    Logger.d("WebServicesAgent", "Failed to decode response as ErrorJSONData1: "
                            + e.toString());
                }
            }

            if (errorReturnData == null) {
                Logger.d("WebServicesAgent",
                        "Could not decode JSON response as any error data type");

                errorReturnData = new ErrorReturnData(
                        ERROR_MESSAGE_UNKNOWN, SECONDARY_CODE_UNKNOWN);
            }
        }
        return errorReturnData;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private WebServicesAgent(Context context) {
        mContext = context;
    }

    /**
     * Sends the name, email and registration data to the activate endpoint without an auth key. On
     * 200 it reads the authorisation headers, adopts any name or email the server returns, updates
     * the user profile and saves the authorisation data; the result is SUCCEEDED only if that save
     * returns true. On failure, status 0 gives FAILED_NO_CONNECTION, 403 with code 8 gives
     * FAILED_DUPLICATE_EMAIL, 403 with code 9 gives FAILED_SILENCED, and anything else gives
     * FAILED_OTHER.
     */
    public WebServiceActivationResult activate(String name, String emailAddress,
                                               HashMap<String, String> registrationData) {
        Logger.d("WebServicesAgent", "activate( name = " + name + ", email = " + emailAddress
                + ", registrationData )");

        WebServiceActivationResult result;

        try {
            String requestBodyJSONString = objectToJSONString(new ActivationSentJSON(name,
                    emailAddress, registrationData));

            HTTPJSONRequest jsonRequest = new HTTPJSONRequest(StaticConfig.getAPIBaseURL()
                    + API_NAME_ACTIVATE);
            Logger.d("WebServicesAgent", "POSTing to '" + jsonRequest.getUrl() + "' : requestBody = '"
                    + requestBodyJSONString + "'");
            int statusCode = jsonRequest.post(requestBodyJSONString);
            if (statusCode == HttpStatus.SC_OK) {
                // Headers are read before the body is decoded. getFirstHeader returns null for an
                // absent header, so the chained getValue throws, the generic catch returns
                // FAILED_OTHER, and nothing is saved.
                HttpResponse httpResponse = jsonRequest.getResponse();

                // The email passed here is the one that was sent, because the server's email is
                // only read afterwards; the client id therefore keeps the sent address.
                AuthorisationConfigData authorisationConfigData =
                        authorizationConfigFromResponse(httpResponse, emailAddress);

                // The server may return a different name and email from those sent
                try {
                    // A decode failure is caught and logged here, so activation still goes on with
                    // the values that were sent.
                    ActivationReceivedJSON activationReceivedJSON =
                            jsonRequest.decodeResponseAs(ActivationReceivedJSON.class);
                    if (activationReceivedJSON != null && activationReceivedJSON.user_data != null) {
                        Logger.i("WebServicesAgent", "Activation response: name = '"
                                + activationReceivedJSON.user_data.name + "', email = '"
                                + activationReceivedJSON.user_data.email + "'");
                        // A null field keeps the sent value, so a partial user_data overrides only
                        // what it contains.
                        if (activationReceivedJSON.user_data.name != null) {
                            name = activationReceivedJSON.user_data.name;
                        }
                        if (activationReceivedJSON.user_data.email != null) {
                            emailAddress = activationReceivedJSON.user_data.email;
                        }
                    }
                } catch (Exception e) {
                    Logger.e("WebServicesAgent", "Unable to find user data in JSON activation response: '"
                            + jsonRequest.getResponseAsString() + "'");
                }

                // The profile is updated before the authorisation data is saved, so it holds the
                // new name and email even when the save fails and FAILED_OTHER is returned.
                DataAgent.updateUserProfile(mContext, name, emailAddress);

                if (!DataAgent.saveAuthorisationConfigData(authorisationConfigData)) {
                    result = WebServiceActivationResult.FAILED_OTHER;
                } else {
                    result = WebServiceActivationResult.SUCCEEDED;
                }
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Activation failed: status code = " + statusCode
                                + ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);

                // A status of 0 is treated as no connection rather than as an HTTP error, and the
                // secondary code is not consulted in that case.
                if (statusCode == 0) {
                    result = WebServiceActivationResult.FAILED_NO_CONNECTION;
                } else {
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        if (secondaryCode == SECONDARY_CODE_EMAIL_ALREADY_REGISTERED) {
                            // Returns directly rather than through result; the value reaches the
                            // caller unchanged.
                            return WebServiceActivationResult.FAILED_DUPLICATE_EMAIL;
                        } else if (secondaryCode == SECONDARY_CODE_TRIAL_PERIOD_ENDED) {
                            return WebServiceActivationResult.FAILED_SILENCED;
                        }
                    }
                    result = WebServiceActivationResult.FAILED_OTHER;
                }
            }
        } catch (ClientProtocolException cpe) {
            // ClientProtocolException is caught before its superclass IOException, so protocol
            // errors give FAILED_OTHER and other I/O errors give FAILED_IO_ERROR.
            Logger.e("WebServicesAgent", "Unable to activate", cpe);
            result = WebServiceActivationResult.FAILED_OTHER;
        } catch (IOException ioe) {
            Logger.e("WebServicesAgent", "Unable to activate", ioe);
            result = WebServiceActivationResult.FAILED_IO_ERROR;
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to activate", e);
            result = WebServiceActivationResult.FAILED_OTHER;
        }
        return result;
    }

    /**
     * Builds the stored authorisation data from three response headers, each trimmed of
     * surrounding whitespace, and uses the email as the client id.
     */
    private AuthorisationConfigData authorizationConfigFromResponse(HttpResponse httpResponse,
                                                                    String emailAddress) {
        AuthorisationConfigData authorisationConfigData = new AuthorisationConfigData();
        authorisationConfigData.setDeviceAuthorizationToken(httpResponse.getFirstHeader(
                ACTIVATE_RESPONSE_HEADER_DEVICE_AUTH_TOKEN).getValue().trim());
        authorisationConfigData.setSubscriptionId(httpResponse.getFirstHeader(
                ACTIVATE_RESPONSE_HEADER_SUBSCRIPTION_ID).getValue().trim());
        authorisationConfigData.setLink(httpResponse.getFirstHeader(
                ACTIVATE_RESPONSE_HEADER_LINK).getValue().trim());
        authorisationConfigData.setClientId(emailAddress);
        return authorisationConfigData;
    }

    /**
     * PUTs the registration map as JSON to the data endpoint with the activated auth key. Status 0
     * maps to FAILED_NO_CONNECTION, 403 with code 9 to FAILED_SILENCED, other failures to
     * FAILED_OTHER, and an IOException that is not a protocol error to FAILED_IO_ERROR.
     */
    public WebServiceUpdateResult update(HashMap<String, String> registrationData) {
        Logger.d("WebServicesAgent", "update()");

        WebServiceUpdateResult result;

        try {
            String requestBodyJSONString = objectToJSONString(registrationData);

            HTTPJSONRequest jsonRequest = new HTTPJSONRequest(StaticConfig.getAPIBaseURL()
                    + API_NAME_UPDATE, DataAgent.getActivatedAuthKey());
            Logger.d("WebServicesAgent", "PUTing to '" + jsonRequest.getUrl() + "' : requestBody = '"
                    + requestBodyJSONString + "'");
            int statusCode = jsonRequest.put(requestBodyJSONString);
            if (statusCode == HttpStatus.SC_OK) {
                result = WebServiceUpdateResult.SUCCEEDED;
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Update failed: status code = " + statusCode
                                + ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);
                if (statusCode == 0) {
                    result = WebServiceUpdateResult.FAILED_NO_CONNECTION;
                } else {
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        if (secondaryCode == SECONDARY_CODE_TRIAL_PERIOD_ENDED) {
                            return WebServiceUpdateResult.FAILED_SILENCED;
                        }
                    }
                    result = WebServiceUpdateResult.FAILED_OTHER;
                }
            }

        } catch (ClientProtocolException cpe) {
            Logger.e("WebServicesAgent", "Unable to update", cpe);
            result = WebServiceUpdateResult.FAILED_OTHER;
        } catch (IOException ioe) {
            Logger.e("WebServicesAgent", "Unable to update", ioe);
            result = WebServiceUpdateResult.FAILED_IO_ERROR;
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to update", e);
            result = WebServiceUpdateResult.FAILED_OTHER;
        }

        return result;
    }

    /**
     * Uploads one trip to the server-supplied tripURL as a gzipped body with an MD5 string, sent
     * without an auth key. Only 201 Created counts as success; the server's trip_id is then stored
     * against the local trip through DataAgent. A null trip builder gives FAILED_CLIENT_ERROR
     * before any request is made, and any IOException, including a failed host lookup, gives
     * FAILED_NO_NETWORK.
     */
    public PostTripResult postTrip(Context context, Trip trip, String tripURL)
            throws IOException {
        Logger.d("WebServicesAgent", "postTrip( context, trip = " + trip.toString()
                + ", tripURL = " + tripURL + "  )");

        HTTPJSONRequest jsonRequest = null;

        try {
            // The subscription id and app version are handed to the builder together with the
            // trip, and the builder produces both the body bytes and their MD5 string.
            TripDataBuilder tripDataBuilder = DataAgent.tripDataBuilderFromTrip(mContext, trip,
                    DataAgent.getSubscriptionId(), StaticConfig.getAppVersion());
            if (tripDataBuilder == null) {
                Logger.e("WebServicesAgent", "Unable to get trip data");
                return PostTripResult.FAILED_CLIENT_ERROR;
            }

            byte[] bodyData = tripDataBuilder.getDataAsByteArray();
            String md5String = tripDataBuilder.getMD5String();

            jsonRequest = new HTTPJSONRequest(tripURL);
            Logger.d("WebServicesAgent", "POSTing to '" + jsonRequest.getUrl() + "', MD5 string = '"
                    + md5String + "'");
            int statusCode = jsonRequest.postGzipped(bodyData, md5String);
            if (statusCode == HttpStatus.SC_CREATED) {
                PostTripReceivedJSON postTripReceivedJSONData = jsonRequest.decodeResponseAs(
                        PostTripReceivedJSON.class);

                // A 201 without a trip_id is reported as a server error, and the local trip is not
                // marked as uploaded.
                if (postTripReceivedJSONData.trip_id == null) {
                    Logger.e("WebServicesAgent", "Server trip id is null");
                    return PostTripResult.FAILED_SERVER_ERROR;
                }

                DataAgent.updateSuccessfullyUploadedTrip(context, trip,
                        postTripReceivedJSONData.trip_id);
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Post trip failed: status code = " + statusCode
                                + ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);

                // Maps the status by range: 409 gives FAILED_CLIENT_ERROR, 502 gives
                // FAILED_SERVER_ERROR, and 0 or 302 gives FAILED_OTHER_STATUS_CODE.
                if (statusCode >= 400 && statusCode <= 499) {
                    return  PostTripResult.FAILED_CLIENT_ERROR;
                } else if (statusCode >= 500 && statusCode <= 599) {
                    return  PostTripResult.FAILED_SERVER_ERROR;
                } else {
                    return  PostTripResult.FAILED_OTHER_STATUS_CODE;
                }
            }
        } catch (UnknownHostException uhe) {
            Logger.e("WebServicesAgent", "Unable to post trip", uhe);
            return  PostTripResult.FAILED_NO_NETWORK;
        } catch (IOException ioe) {
            Logger.e("WebServicesAgent", "Unable to post trip", ioe);
            return  PostTripResult.FAILED_NO_NETWORK;
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to post trip", e);
            return  PostTripResult.FAILED_OTHER;
        }

        return  PostTripResult.SUCCEEDED;
    }

    /**
     * Builds the same authenticated request that the other calls build inline, kept in a method of
     * its own for the profile call.
     */
    private HTTPJSONRequest getProfileJSONRequest(String url, String authorisationKey) {
        return new HTTPJSONRequest(url, authorisationKey);
    }

    /**
     * Fetches the profile with the activated auth key and decodes it into the caller's
     * ServerReturnedProfile subclass, so the caller decides which extra fields are read. The
     * stored profile is updated only when containsSomethingUseful is true, but SUCCEEDED is
     * returned either way. On failure, secondary code 4 gives FAILED_NOT_AUTHORISED whatever the
     * HTTP status, and any other code gives FAILED_OTHER.
     */
    public WebServiceProfileResult profile(Context context,
                                           Class<? extends UserProfile.ServerReturnedProfile>
                                           serverReturnedProfileClass) {
        Logger.d("WebServicesAgent", "profile( context, serverReturnedProfileClass )");

        try {
            HTTPJSONRequest jsonRequest = getProfileJSONRequest(StaticConfig.getAPIBaseURL()
                            + API_NAME_PROFILE,
                    DataAgent.getActivatedAuthKey());
            int statusCode = jsonRequest.get();
            if (statusCode == HttpStatus.SC_OK) {
                UserProfile.ServerReturnedProfile serverReturnedProfile = jsonRequest.decodeResponseAs(serverReturnedProfileClass);
                Logger.d("WebServicesAgent", "Profile returned from server: "
                        + jsonRequest.getResponseAsString());
                Logger.d("WebServicesAgent", "Got user profile with distance = "
                        + serverReturnedProfile.distance);

                if (serverReturnedProfile.containsSomethingUseful()) {
                    DataAgent.updateUserProfileFrom(context, serverReturnedProfile);
                }
                return WebServiceProfileResult.SUCCEEDED;
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Get profile failed: status code = " + statusCode +
                                ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);

                if (secondaryCode == SECONDARY_CODE_COULD_NOT_AUTHORISE) {
                    return  WebServiceProfileResult.FAILED_NOT_AUTHORISED;
                } else {
                    return  WebServiceProfileResult.FAILED_OTHER;
                }
            }
        } catch (ClientProtocolException cpe) {
            Logger.e("WebServicesAgent", "Unable to get profile", cpe);
            return WebServiceProfileResult.FAILED_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException ioe) {
            Logger.e("WebServicesAgent", "Unable to get profile", ioe);
            return WebServiceProfileResult.FAILED_IO_EXCEPTION;
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to get profile", e);
            return WebServiceProfileResult.FAILED_OTHER;
        }

    }

    /**
     * Requests up to maxNumberOfRetrievedTrips trip summaries and passes the decoded list to
     * DataAgent.saveTrips; e.g. 20 gives base + "trips?count=20". The count is appended as given,
     * with no range check. Failures map as in profile: secondary code 4 gives
     * FAILED_NOT_AUTHORISED.
     */
    public GetTripsResult getTripsAndSaveToDatabase(Context context, int maxNumberOfRetrievedTrips) {
        Logger.d("WebServicesAgent", "trips( context )");

        try {
            HTTPJSONRequest jsonRequest = new HTTPJSONRequest(
                    StaticConfig.getAPIBaseURL() + API_NAME_TRIPS + "?" +
                            API_PARAMETER_COUNT + "=" + maxNumberOfRetrievedTrips,
                    DataAgent.getActivatedAuthKey());
            int statusCode = jsonRequest.get();

            if (statusCode == HttpStatus.SC_OK) {
                // Java erases the list's element type at runtime, so a TypeToken carries
                // ArrayList<TripsReceivedJSON> to the decoder.
                Type collectionType = new TypeToken<ArrayList<TripsReceivedJSON>>(){}.getType();
                ArrayList<TripsReceivedJSON> tripArrayList = jsonRequest.decodeResponseAs(collectionType);

                DataAgent.saveTrips(context, tripArrayList);
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Get trips failed: status code = " + statusCode +
                                ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);

                if (secondaryCode == SECONDARY_CODE_COULD_NOT_AUTHORISE) {
                    return  GetTripsResult.FAILED_NOT_AUTHORISED;
                } else {
                    return  GetTripsResult.FAILED_OTHER;
                }
            }
        } catch (ClientProtocolException cpe) {
            Logger.e("WebServicesAgent", "Unable to retrieve trips", cpe);
            return GetTripsResult.FAILED_CLIENT_PROTOCOL_EXCEPTION;
        } catch (IOException ioe) {
            Logger.e("WebServicesAgent", "Unable to retrieve trips", ioe);
            return GetTripsResult.FAILED_IO_EXCEPTION;
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to retrieve trips", e);
            return GetTripsResult.FAILED_OTHER;
        }

        return  GetTripsResult.SUCCEEDED;
    }

    /**
     * Fetches one trip's detail by its server id and fills the given Trip in place with its
     * message list, route and three event counts. It returns true only on 200 with a complete
     * decode. Non-200 statuses and exceptions, such as a response without a messages array, are
     * logged and give false.
     */
    public boolean getTripDetailSucceeded(Context context, Trip trip,
                                          boolean messagesAreRequired,
                                          boolean simplifiedGeometryIsRequired) {
        Logger.d("WebServicesAgent", "getTripData( context, trip (server id) = '"
                + trip.getServerTripId() + "', messagesAreRequired = "
                + messagesAreRequired + ", simplifiedGeometryIsRequired = "
                + simplifiedGeometryIsRequired + " )");

        HTTPJSONRequest jsonRequest = null;

        try {
            String url = null;
            StringBuilder urlBuilder = new StringBuilder(StaticConfig.getAPIBaseURL());
            urlBuilder.append(API_NAME_TRIPS).append("/").append(trip.getServerTripId());
            // Builds the query so the first flag added uses "?" and the second "&". Both flags
            // give "trips/<id>?messages=1&simplified_geometry=1"; geometry alone gives
            // "trips/<id>?simplified_geometry=1".
            String parameterPrependString = "?";
            if (messagesAreRequired) {
                urlBuilder.append(parameterPrependString).append(API_REQUEST_MESSAGES);
                parameterPrependString = "&";
            }
            if (simplifiedGeometryIsRequired) {
                urlBuilder.append(parameterPrependString).append(API_REQUEST_SIMPLIFIED_GEOMETRY);
            }
            url = urlBuilder.toString();

            jsonRequest = new HTTPJSONRequest(url, DataAgent.getActivatedAuthKey());
            int statusCode = jsonRequest.get();
            if (statusCode == HttpStatus.SC_OK) {
                Logger.d("WebServicesAgent", "JSON response: " + jsonRequest.getResponseAsString());

                TripReceivedJSON tripData = jsonRequest.decodeResponseAs(TripReceivedJSON.class);

                // The existing list is cleared, or a new one attached, so repeated calls replace
                // the messages instead of appending to them.
                List<Trip.Message> tripMessageList = trip.getMessageList();
                if (tripMessageList == null) {
                    tripMessageList = new ArrayList<Trip.Message>();
                    trip.setMessageList(tripMessageList);
                } else {
                    tripMessageList.clear();
                }

                DateTimeHelper dateTimeHelper = new DateTimeHelper();

                // Each message time string is converted to epoch milliseconds. Only SPEED130KPH,
                // ACCELERATION and BRAKING messages are kept in the list; the rest are dropped.
                for (TripMessageJSON message : tripData.messages) {
                    Trip.Message tripMessage = new Trip.Message(dateTimeHelper.dateStringToTimeMillis(message.time),
                            message.type, message.lng, message.lat);

                    Trip.MessageType messageType = tripMessage.getType();
                    if (messageType == Trip.MessageType.SPEED130KPH ||
                            messageType == Trip.MessageType.ACCELERATION ||
                            messageType == Trip.MessageType.BRAKING) {
                        tripMessageList.add(tripMessage);
                    }
                }

                trip.setRoute(tripData.simplified_geometry);
                // The counts come from messages_summary, not from the filtered list, so they need
                // not equal the number of kept messages.
                trip.setAccelerationEventCount(tripData.messages_summary.acceleration);
                trip.setBrakingEventCount(tripData.messages_summary.braking);
                trip.setSpeedEventCount(tripData.messages_summary.speed130kph);
                return true;
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Get trips failed: status code = " + statusCode +
                                ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);
                // The built URL is logged with the failure so the flags that were sent can be
                // seen.
                Logger.e("WebServicesAgent", "Original URL; '" + url + "'");
            }
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to retrieve trip", e);
            // jsonRequest is still null when the exception came before the request was built;
            // otherwise the raw response is logged to show what failed to decode.
            if (jsonRequest != null) {
                try {
                    Logger.d("WebServicesAgent", "JSON response = " +
                            jsonRequest.getResponseAsString());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Fetches the dynamic config from DataAgent.getAppConfigURL with the activated auth key and
     * saves the decoded result through DataAgent. Failures are only logged, and the caller
     * receives no result.
     */
    public void getDynamicConfig() {
        Logger.d("WebServicesAgent", "getDynamicConfig()");
        try {
            HTTPJSONRequest jsonRequest = new HTTPJSONRequest(DataAgent.getAppConfigURL(),
                    DataAgent.getActivatedAuthKey());
            int statusCode = jsonRequest.get();
            if (statusCode == HttpStatus.SC_OK) {
                DynamicConfig dynamicConfig = jsonRequest.decodeResponseAs(DynamicConfig.class);
                DataAgent.saveDynamicConfig(dynamicConfig);
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Get dynamic config failed: status code = " + statusCode +
                                ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);
            }
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to get dynamic config", e);
        }
    }

    /**
     * Posts a heartbeat carrying version, location time, coordinates and user agent, then runs
     * each returned command in list order. It returns true only on 200 with a non-null commands
     * list, and an empty list also counts. A non-200 status, missing commands or any exception
     * gives false. Command handlers make requests of their own, so one heartbeat can lead to a
     * config fetch, a log upload and several acknowledgements.
     */
    public boolean heartbeatSuccessful() throws IOException {
        Logger.d("WebServicesAgent", "postHeartbeat()");
        boolean result = false;
        try {

            HTTPJSONRequest jsonRequest = new HTTPJSONRequest(StaticConfig.getAPIBaseURL()
                    + API_NAME_HEARTBEAT, DataAgent.getActivatedAuthKey());

            Location location;

            // When StaticConfig excludes location, or GPS has no last fix, a new Location for the
            // GPS provider is used instead, so the body still gets time, lat and lng values.
            if (StaticConfig.locationShouldBeIncludedInHeartbeat()) {
                LocationManager locationManager =
                        (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                location = null;
            }

            if (location == null) {
                location = new Location(LocationManager.GPS_PROVIDER);
            }
            DateTimeHelper dateTimeHelper = new DateTimeHelper();

            // UK symbols fix the decimal separator to a point whatever the device locale, and the
            // pattern gives eight decimals: 51.5 becomes "51.50000000" and -0.1278 becomes
            // "-0.12780000".
            DecimalFormat decimalFormatter =
                    new DecimalFormat("0.00000000", new DecimalFormatSymbols(Locale.UK));

            HeartbeatSentJSON heartbeatSentJSONData = new HeartbeatSentJSON();
            heartbeatSentJSONData.version = HEARTBEAT_VERSION_NUMBER;
            heartbeatSentJSONData.time = dateTimeHelper.utcTimeMillisToString(location.getTime());
            heartbeatSentJSONData.lat = decimalFormatter.format(location.getLatitude());
            heartbeatSentJSONData.lng = decimalFormatter.format(location.getLongitude());
            heartbeatSentJSONData.agent = StaticConfig.getUserAgent();

            String requestBodyJSONString = objectToJSONString(heartbeatSentJSONData);

            int statusCode = jsonRequest.post(requestBodyJSONString);
            // The response is logged before the status is checked, so failed heartbeats are logged
            // too.
            Logger.d("WebServicesAgent", "Heartbeat posted, response = "
                    + jsonRequest.getResponseAsString());
            if (statusCode == HttpStatus.SC_OK) {
                HeartbeatReceivedJSON heartbeatResultData = jsonRequest.decodeResponseAs(
                        HeartbeatReceivedJSON.class);
                if (heartbeatResultData.commands != null) {
                    for (CommandJSON command : heartbeatResultData.commands) {
                        // Each matched command does its own work and then acknowledges through its
                        // callback_url, so command.data must be present for every matched type.
                        if (command.type.equals(COMMAND_TYPE_CONFIG)) {
                            Logger.i("WebServicesAgent", "Config command received");
                            if (command.data.url == null) {
                                Logger.e("WebServicesAgent",
                                        "Config command received, but null request URL in data");
                            } else {
                                // The config URL is saved and the config fetched at once, before
                                // acknowledging to callback_url.
                                DataAgent.saveDynamicConfigURL(command.data.url);

                                getDynamicConfig();

                                checkForURLAndAcknowledgeCommand("Config", "callback URL",
                                        command.data.callback_url);
                            }
                        } else if (command.type.equals(COMMAND_TYPE_DEBUG_ON)) {
                            Logger.i("WebServicesAgent", "Debug On command received");

                            Logger.startLogCapture();

                            checkForURLAndAcknowledgeCommand("Debug On", "callback URL",
                                    command.data.callback_url);

                        } else if (command.type.equals(COMMAND_TYPE_DEBUG_OFF)) {
                            Logger.i("WebServicesAgent", "Debug Off command received");

                            // The file returned by stopLogCapture is uploaded when log_url is
                            // present, and it is deleted afterwards either way.
                            File logFile = Logger.stopLogCapture();

                            if (command.data.log_url != null) {
                                postLog(mContext, logFile, command.data.log_url);
                            } else {
                                Logger.e("WebServicesAgent",
                                        "Unable to post log - no log URL found in command data");
                            }

                            if (!logFile.delete()) {
                                Logger.e("WebServicesAgent", "Unable to detete log file");
                            }

                            checkForURLAndAcknowledgeCommand("Debug Off", "callback URL",
                                    command.data.callback_url);
                        } else if (command.type.equals(COMMAND_TYPE_TERMINATE)) {
                            Logger.i("WebServicesAgent", "Terminate command received");
                            // Terminate sets the silenced flag through DataAgent, while suspend
                            // and un-suspend toggle a separate suspended flag.
                            DataAgent.setHasBeenSilenced(true);

                            checkForURLAndAcknowledgeCommand("terminate", "callback URL",
                                    command.data.callback_url);
                        } else if (command.type.equals(COMMAND_TYPE_SUSPEND)) {
                            Logger.i("WebServicesAgent", "Suspend command received");
                            DataAgent.setHasBeenSuspended(true);

                            checkForURLAndAcknowledgeCommand("Suspend ", "callback URL",
                                    command.data.callback_url);

                        } else if (command.type.equals(COMMAND_TYPE_UNSUSPEND)) {
                            Logger.i("WebServicesAgent", "un-suspend command received");
                            DataAgent.setHasBeenSuspended(false);

                            checkForURLAndAcknowledgeCommand("Un-suspend ", "callback URL",
                                    command.data.callback_url);
                        }

                    }
                    // Set after the loop has handled every command, including when the list is
                    // empty.
                    result = true;
                } else {
                    Logger.e("WebServicesAgent", "Could not find commands in heartbeat response: "
                            + jsonRequest.getResponseAsString());
                }
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Post heartbeat failed: status code = " + statusCode +
                                ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);
            }
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to post heartbeat", e);
            result = false;
        }
        return result;
    }

    /**
     * Acknowledges a command by POSTing an empty body to its callback URL with the auth key; a
     * null URL is only logged. Non-200 statuses and exceptions are logged and not rethrown, so one
     * failed acknowledgement does not stop the later commands in a heartbeat.
     */
    public void checkForURLAndAcknowledgeCommand(String commandDescription,
                                                 String urlDescription, String url)
            throws IOException {
        Logger.d("WebServicesAgent", "checkForURLAndAcknowledgeCommand( commandDescription = '"
                + commandDescription + "', urlDescription = '" + urlDescription + "', url = '"
                + url + "' )");

        if (url == null) {
            Logger.i("WebServicesAgent", commandDescription +
                    " command received, but no " + urlDescription + " in data: " + url);
        } else {
            try {
                HTTPJSONRequest jsonRequest = new HTTPJSONRequest(url,
                        DataAgent.getActivatedAuthKey());
                int statusCode = jsonRequest.post("");
                if (statusCode != HttpStatus.SC_OK) {
                    ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                    int secondaryCode = errorReturnData.getCode();
                    Logger.e("WebServicesAgent",
                            "Acknowledge command failed: status code = " + statusCode +
                                    ", message = '" + errorReturnData.getMessage()
                                    + "', code = " + secondaryCode);
                }
            } catch (Exception e) {
                Logger.e("WebServicesAgent", "Unable to acknowledge command", e);
            }
        }
    }


    /**
     * Uploads a log file gzipped to the given URL without an auth key, and 201 Created counts as
     * success. Every failure is logged, and nothing is returned or rethrown.
     */
    public void postLog(Context context, File logFile, String url)
            throws IOException {
        Logger.d("WebServicesAgent", "postLog( context, logFile = " + logFile.toString()
                + ", url = " + url + "  )");

        HTTPJSONRequest jsonRequest = null;

        try {
            jsonRequest = new HTTPJSONRequest(url);
            Logger.d("WebServicesAgent", "POSTing to '" + jsonRequest.getUrl() + "'");
            int statusCode = jsonRequest.postGzipped(logFile);
            if (statusCode == HttpStatus.SC_CREATED) {
                Logger.i("WebServicesAgent", "Post log succeeded");
            } else {
                ErrorReturnData errorReturnData = getErrorReturnData(jsonRequest);
                int secondaryCode = errorReturnData.getCode();
                Logger.e("WebServicesAgent",
                        "Post log failed: status code = " + statusCode
                                + ", message = '" + errorReturnData.getMessage()
                                + "', code = " + secondaryCode);
            }
        } catch (UnknownHostException uhe) {
            Logger.e("WebServicesAgent", "Unable to post log", uhe);
        } catch (IOException ioe) {
            Logger.e("WebServicesAgent", "Unable to post log", ioe);
        } catch (Exception e) {
            Logger.e("WebServicesAgent", "Unable to post log", e);
        }
    }

    /**
     * Two-field error body shape, the first one getErrorReturnData tries.
     */
    private static class Error2JSON {
        /*
        {
            "error": "no post data",
            "code": 2
        }
         */

        public String error;
        public int code;

    }

    /**
     * Message-only error body shape; its code is reported as SECONDARY_CODE_UNKNOWN.
     */
    private static class Error1JSON {
        /*
        {
            "error": "no post data",
        }
         */

        public String error;

    }

    /**
     * Activation request body. Gson uses the field names as the JSON keys, so registration_data
     * keeps its underscore on the wire.
     */
    public static class ActivationSentJSON {
        public String name;
        public String email;
        public HashMap<String, String> registration_data;

        public ActivationSentJSON(String name, String email, HashMap<String, String> registrationData) {
            this.name = name;
            this.email = email;
            this.registration_data = registrationData;
        }
    }

    /**
     * The user_data object inside the activation response; a null field leaves the sent value in
     * place.
     */
    public static class UserDataJSON {
        public String name;
        public String email;
    }

    public static class ActivationReceivedJSON {
        public String Link;
        public UserDataJSON user_data;
    }

    /**
     * Heartbeat request body. lat and lng are strings rather than numbers, so the eight-decimal
     * text is sent exactly as formatted.
     */
    public static class HeartbeatSentJSON {
        public int version;
        public String time;
        public String lat;
        public String lng;
        public String agent;
    }

    /**
     * Per-command payload. Which field is read depends on the type: url for config, log_url for
     * debug off, and callback_url for every acknowledgement.
     */
    public static class CommandDataJSON {
        public String url;
        public String callback_url;
        public String log_url;
    }

    public static class CommandJSON {
        public int id;
        public String type;
        public CommandDataJSON data;
    }

    /**
     * Heartbeat response; a null commands list makes heartbeatSuccessful return false.
     */
    public static class HeartbeatReceivedJSON {
        /*
        {
            "commands":
            [
                {
                    "id": 123,
                    "type": 'config'
                    "data": {
                        "url": "..."
                    }
                }
            ]
        }
         */

        public List<CommandJSON> commands;
    }

    /**
     * Body of a 201 trip upload; a null trip_id is treated as a server error.
     */
    public class PostTripReceivedJSON {
        public String trip_id;
    }

    /**
     * time is converted with DateTimeHelper.dateStringToTimeMillis, and type is passed to the
     * Trip.Message constructor, whose resulting MessageType decides whether the message is kept.
     */
    public static class TripMessageJSON {
        public String time;
        public double lng;
        public double lat;
        public String type;
    }

    /**
     * Event counts copied onto the Trip by getTripDetailSucceeded.
     */
    public static class TripMessagesSummaryJSON {
        public int acceleration;
        public int braking;
        public int speed130kph;
    }

    /**
     * One element of the trips list response; the decoded list is passed whole to
     * DataAgent.saveTrips.
     */
    public static class TripsReceivedJSON {
        /*
        {
            "id": string,
            "start_time": datetime,
            "end_time": datetime,
            "distance": float,
            "score": float
        }
        */

        public String id;
        public String start_time;
        public String end_time;
        public float distance;
        public float score;
    }

    /**
     * Trip detail response. getTripDetailSucceeded reads messages, simplified_geometry and
     * messages_summary, and a null messages or messages_summary ends the call with false.
     */
    public static class TripReceivedJSON {
        /*
        {
            "id": string,
            "start_time": datetime,
            "end_time": datetime,
            "distance": float,
            "score": float,
            "simplified_geometry": string,
            "messages": [
                {
                    "time": datetime,
                    "lng": float,
                    "lat": float,
                    "type": string
                }
            ],
            "messages_summary": {
                "acceleration": int,
                "braking": int,
                "speed130kph": int
            }
        }
         */

        public String id;
        public String start_time;
        public String end_time;
        public float distance;
        public float score;
        public String simplified_geometry;
        public List<TripMessageJSON> messages;
        public TripMessagesSummaryJSON messages_summary;
    }
}
