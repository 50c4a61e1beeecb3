/*
 * Client-side account calls: a deprecated sign-in, registration, validation by numeric code, and
 * changing or checking a license. Each static method builds a JSON body from its arguments and
 * posts it to an "app/user/..." path through the client from FTHttpClient.getInstance. Its
 * listener turns the reply into broadcast Intents whose actions report success or failure, with
 * "error" and "code" extras on failure. signIn and register use postWithoutAuthorization, while
 * the other three use post, and only register stores the returned session id through
 * PreferencesHelper. Failure codes are "FW" plus the server code for server errors, and per-method
 * "FA" codes for bad replies and network exceptions.
 */
package com.lanribex.lib.freetrack.models;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.lanribex.lib.freetrack.R;
import com.lanribex.lib.freetrack.libs.ErrorMessageBuilder;
import com.lanribex.lib.freetrack.network.FTHttpClient;
import com.lanribex.lib.freetrack.persistence.PreferencesHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields. Each method stands alone and reports back only through broadcasts sent from its
 * listener.
 */
public class User {

	// -----
	// Signin
	// -----

    @Deprecated
	public static void signIn(final Context context, final String name, final String telephone, final String license, final String countryCodeIsoString) {
        // Sends name, telephone, license and country without authorization and reports through the
        // same registersucceeded and registerfailed actions as register. A receiver can tell the
        // two apart only by the extra "telephone" on success. Unlike register, this method does
        // not save the session id, which travels only as an extra.
        final Resources res = context.getResources();

		JSONObject postData = new JSONObject();
        try {
            postData.put("name", name);
            postData.put("telephone", telephone);
            postData.put("license", license);
            postData.put("license_country", countryCodeIsoString);
        } catch (JSONException e) {
            // A failed put is only printed, and the request is still sent with the fields added so
            // far.
            e.printStackTrace();
        }

        // Request for POST 'app/user/signin/'
        FTHttpClient client = FTHttpClient.getInstance(context);
        client.postWithoutAuthorization("app/user/signin/", postData, new FTHttpClient.FTHttpRequestListener() {

        	@Override
        	public void onSuccess(JSONObject response) {

                // Each branch and the catch replace this empty intent before the finally block
                // sends it.
                Intent broadcast = new Intent();
				try {
	    			switch (response.getString("status")) {
	    				case "OK":
	    					// Taking information
	    					String sessionid = response.getString("sessionid");

	    					// Broadcast success message
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registersucceeded");
                            // setPackage limits delivery to receivers in this app's own package,
                            // so the session id and personal fields below reach only them. The
                            // failure intents set no package.
                            broadcast.setPackage(context.getPackageName());
                            // The inputs are echoed back as extras, so the receiver has them
                            // together with the session id.
                            broadcast.putExtra("sessionid", sessionid);
                            broadcast.putExtra("name", name);
                            broadcast.putExtra("telephone", telephone);
                            broadcast.putExtra("license", license);
                            broadcast.putExtra("countrycode", countryCodeIsoString);
	    					break;

	    				case "ERROR":
	    					// Takin error code and building error message
	    					String message = response.getJSONObject("messages").getString("en");
	    					// Both "messages.en" and "code" are read before the failure intent is
	    					// built, and if either is missing the catch sends FA102 instead.
	    					int code = response.getInt("code");

	    					// Broadcast error message
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
                            broadcast.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, code, message));
                            // Server codes 601 and 11003 get no special handling here; like any
                            // other code they become "FW" plus the number, e.g. "FW601".
                            broadcast.putExtra("code", "FW" + code);
	    					break;

	    				// Any status other than "OK" or "ERROR" becomes FA103.
	    				default:
							broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
							broadcast.putExtra("error", res.getString(R.string.signin_error_json_msg));
							broadcast.putExtra("code", "FA103");
	    			}
				} catch (JSONException e) {
					// Reply parse failures share FA102 with the catch-all branch of onError.
					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
					broadcast.putExtra("error", res.getString(R.string.signin_error_json_msg));
					broadcast.putExtra("code", "FA102");
				} finally {
					context.sendBroadcast(broadcast);
				}
        	}

			// Maps the exception type to a message and a code: FA104 for a connect timeout, FA105
			// for a socket timeout, FA101 for other I/O errors and FA102 for anything else. Both
			// timeout types are IOException subclasses, so their checks must stay ahead of the
			// IOException branch.
			@Override
			public void onError(Exception e) {
				// Building error message
				Intent broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
                if (e instanceof ConnectTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    broadcast.putExtra("code", "FA104");
                } else if (e instanceof SocketTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    broadcast.putExtra("code", "FA105");
                } else if (e instanceof IOException) {
                    broadcast.putExtra("error", res.getString(R.string.request_error_io_msg));
                    broadcast.putExtra("code", "FA101");
                } else {
                    broadcast.putExtra("error", res.getString(R.string.signin_error_json_msg));
                    broadcast.putExtra("code", "FA102");
                }

				// Broadcast error
				context.sendBroadcast(broadcast);
			}
        });
    }

    // -----
    // Register
    // -----

    public static void register(final Context context, final String name, final String license, final String countryCodeIsoString) {
        // Same request and reply handling as signIn, without the telephone field and with the same
        // FA101 to FA105 codes and broadcast actions. The addition is that the session id from a
        // successful reply is persisted.
        final Resources res = context.getResources();

        JSONObject postData = new JSONObject();
        try {
            postData.put("name", name);
            postData.put("license", license);
            postData.put("license_country", countryCodeIsoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request for POST 'app/user/register/'
        FTHttpClient client = FTHttpClient.getInstance(context);
        client.postWithoutAuthorization("app/user/register/", postData, new FTHttpClient.FTHttpRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {

                Intent broadcast = new Intent();
                try {
                    switch (response.getString("status")) {
                        case "OK":
                            // Taking information
                            String sessionid = response.getString("sessionid");

                            // On register, save sessionid
                            PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                            // Written before the success intent is built and sent. A missing
                            // "sessionid" throws above, so in that case nothing is stored and
                            // FA102 is sent.
                            preferencesHelper.setSessionId(sessionid);

                            // Broadcast success message
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registersucceeded");
                            // Success delivery is limited to this app's package, as in signIn,
                            // because the intent carries the session id.
                            broadcast.setPackage(context.getPackageName());
                            broadcast.putExtra("sessionid", sessionid);
                            broadcast.putExtra("name", name);
                            broadcast.putExtra("license", license);
                            broadcast.putExtra("countrycode", countryCodeIsoString);
                            break;

                        case "ERROR":
                            // Takin error code and building error message
                            String message = response.getJSONObject("messages").getString("en");
                            int code = response.getInt("code");

                            // Broadcast error message
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
                            broadcast.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, code, message));
                            broadcast.putExtra("code", "FW" + code);
                            break;

                        default:
                            // Unknown statuses share FA103 and the sign-in message with signIn.
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
                            broadcast.putExtra("error", res.getString(R.string.signin_error_json_msg));
                            broadcast.putExtra("code", "FA103");
                    }
                } catch (JSONException e) {
                    broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
                    broadcast.putExtra("error", res.getString(R.string.signin_error_json_msg));
                    broadcast.putExtra("code", "FA102");
                } finally {
                    context.sendBroadcast(broadcast);
                }
            }

            @Override
            public void onError(Exception e) {
                // Building error message
                Intent broadcast = new Intent().setAction("com.lanribex.lib.freetrack.registerfailed");
                // Same exception mapping and codes as signIn, so a failed register and a failed
                // signIn cannot be told apart by code.
                if (e instanceof ConnectTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    broadcast.putExtra("code", "FA104");
                } else if (e instanceof SocketTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    broadcast.putExtra("code", "FA105");
                } else if (e instanceof IOException) {
                    broadcast.putExtra("error", res.getString(R.string.request_error_io_msg));
                    broadcast.putExtra("code", "FA101");
                } else {
                    broadcast.putExtra("error", res.getString(R.string.signin_error_json_msg));
                    broadcast.putExtra("code", "FA102");
                }

                // Broadcast error
                context.sendBroadcast(broadcast);
            }
        });
    }

	// -----
	// Validate
	// -----

	public static void validate(final Context context, int validationcode) {
        // Posts the numeric validation code with authorization. Unlike changeLicense and
        // checkLicense, server codes 601 and 11003 get no session broadcast here. They are
        // reported as validationfailed with "FW601" or "FW11003". Failure codes run from FA111 to
        // FA115.
        final Resources res = context.getResources();

		JSONObject postData = new JSONObject();
        try {
            postData.put("code", validationcode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FTHttpClient client = FTHttpClient.getInstance(context);
        client.post("app/user/validate/", postData, new FTHttpClient.FTHttpRequestListener() {

			@Override
			public void onSuccess(JSONObject response) {

                Intent broadcast = new Intent();
				try {
	    			switch (response.getString("status")) {
	    				case "OK":
	    					// Success carries no extras and, unlike the register success, no
	    					// package restriction.
	    					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.validationsucceeded");
	    					break;

	    				case "ERROR":
	    					// A missing "messages.en" or "code" makes the catch send FA112.
	    					String message = response.getJSONObject("messages").getString("en");
	    					int code = response.getInt("code");

	    					// Broadcast error message
	    					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.validationfailed");
	    					broadcast.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, code, message));
	    					// As in the other methods, the server's English text goes through
	    					// ErrorMessageBuilder together with the code, and the code is sent
	    					// with an "FW" prefix.
	    					broadcast.putExtra("code", "FW" + code);
	    					break;

	    				default:
	    					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.validationfailed");
							broadcast.putExtra("error", res.getString(R.string.validate_error_json_msg));
							broadcast.putExtra("code", "FA113");
							break;
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
					broadcast = new Intent().setAction("com.lanribex.lib.freetrack.validationfailed");
					broadcast.putExtra("error", res.getString(R.string.validate_error_json_msg));
					broadcast.putExtra("code", "FA112");
				} finally {
					context.sendBroadcast(broadcast);
				}
			}

			@Override
			public void onError(Exception e) {
				// Building error message
				Intent broadcast = new Intent().setAction("com.lanribex.lib.freetrack.validationfailed");

                // Same exception order and meaning as in the other methods, with codes FA114,
                // FA115, FA111 and FA112.
                if (e instanceof ConnectTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    broadcast.putExtra("code", "FA114");
                } else if (e instanceof SocketTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    broadcast.putExtra("code", "FA115");
                } else if (e instanceof IOException) {
                    broadcast.putExtra("error", res.getString(R.string.request_error_io_msg));
                    broadcast.putExtra("code", "FA111");
                } else {
                    broadcast.putExtra("error", res.getString(R.string.validate_error_json_msg));
                    broadcast.putExtra("code", "FA112");
                }

				// Broadcast error
				context.sendBroadcast(broadcast);
			}
        });
    }

    // -----
    // Change license
    // -----

    public static void changeLicense(final Context context, final String license, final String countryCodeIsoString) {
        // Sends a new license and country with authorization. On success the values sent are
        // echoed back as extras to receivers in this app only. On failure the codes run from FA151
        // to FA155.
        final Resources res = context.getResources();

        JSONObject postData = new JSONObject();
        try {
            postData.put("license", license);
            postData.put("license_country", countryCodeIsoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request for POST 'app/user/changelicense/'
        FTHttpClient client = FTHttpClient.getInstance(context);
        client.post("app/user/changelicense/", postData, new FTHttpClient.FTHttpRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {

                // Left empty when the server reports session code 601 or 11003, so the finally
                // block sends this action-less intent in addition to the session broadcast.
                Intent broadcast = new Intent();
                try {
                    switch (response.getString("status")) {
                        case "OK":
                            // Broadcast success message
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.updatelicensesucceeded");
                            // Restricted to this app's package, unlike the failure intents, which
                            // carry no package.
                            broadcast.setPackage(context.getPackageName());
                            broadcast.putExtra("license", license);
                            broadcast.putExtra("countrycode", countryCodeIsoString);
                            break;

                        case "ERROR":
                            // Only "code" is read before the inner switch. "messages.en" is read
                            // only for other codes, so a session error reply needs no message to
                            // be handled.
                            int code = response.getInt("code");
                            switch (code) {
                                // Session codes skip the failure intent entirely, so receivers of
                                // updatelicensefailed hear nothing about them.
                                case 601:
                                    // Notify that the session is unknown
                                    context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessionunknown"));
                                    break;

                                case 11003:
                                    // Notify that the session is invalid
                                    context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessioninvalid"));
                                    break;

                                default:
                                    // Building error message
                                    String message = response.getJSONObject("messages").getString("en");
                                    broadcast = new Intent().setAction("com.lanribex.lib.freetrack.updatelicensefailed");
                                    broadcast.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, code, message));
                                    // A server code such as 1200 is reported as "FW1200".
                                    broadcast.putExtra("code", "FW" + code);
                            }
                            break;

                        default:
                            // An unknown status gives FA153.
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.updatelicensefailed");
                            broadcast.putExtra("error", res.getString(R.string.update_license_error_json_msg));
                            broadcast.putExtra("code", "FA153");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing "status" or "code", or a missing message for a non-session code,
                    // gives FA152.
                    broadcast = new Intent().setAction("com.lanribex.lib.freetrack.updatelicensefailed");
                    broadcast.putExtra("error", res.getString(R.string.update_license_error_json_msg));
                    broadcast.putExtra("code", "FA152");
                } finally {
                    // Broadcast message
                    context.sendBroadcast(broadcast);
                }
            }

            @Override
            public void onError(Exception e) {
                // Building error message
                Intent broadcast = new Intent().setAction("com.lanribex.lib.freetrack.updatelicensefailed");
                // The timeout checks come before the IOException branch because both timeout types
                // extend IOException.
                if (e instanceof ConnectTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    broadcast.putExtra("code", "FA154");
                } else if (e instanceof SocketTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    broadcast.putExtra("code", "FA155");
                } else if (e instanceof IOException) {
                    broadcast.putExtra("error", res.getString(R.string.request_error_io_msg));
                    broadcast.putExtra("code", "FA151");
                } else {
                    // Non-I/O exceptions share FA152 with reply parse failures.
                    broadcast.putExtra("error", res.getString(R.string.update_license_error_json_msg));
                    broadcast.putExtra("code", "FA152");
                }

                // Broadcast error
                context.sendBroadcast(broadcast);
            }
        });
    }

    // -----
    // Check license
    // -----

    public static void checkLicense(final Context context, final String license, final String countryCodeIsoString) {
        // Asks the server to check a license and country, with authorization. Success carries no
        // package restriction, and session errors follow the same path as in changeLicense.
        // Failure codes run from FA161 to FA165.
        final Resources res = context.getResources();

        JSONObject postData = new JSONObject();
        try {
            postData.put("license", license);
            postData.put("license_country", countryCodeIsoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request for POST 'app/user/checklicense/'
        FTHttpClient client = FTHttpClient.getInstance(context);
        client.post("app/user/checklicense/", postData, new FTHttpClient.FTHttpRequestListener() {

            @Override
            public void onSuccess(JSONObject response) {

                // As in changeLicense, this stays empty for codes 601 and 11003 and is still sent
                // by the finally block.
                Intent broadcast = new Intent();
                try {
                    switch (response.getString("status")) {
                        case "OK":
                            // Broadcast success message
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.checklicensesucceeded");
                            // Success carries no extras, so the receiver learns only that the
                            // check passed.
                            break;

                        case "ERROR":
                            int code = response.getInt("code");
                            switch (code) {
                                case 601:
                                    // Notify that the session is unknown
                                    context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessionunknown"));
                                    break;

                                case 11003:
                                    // Notify that the session is invalid
                                    context.sendBroadcast(new Intent().setAction("com.lanribex.lib.freetrack.sessioninvalid"));
                                    break;

                                default:
                                    // Building error message
                                    String message = response.getJSONObject("messages").getString("en");
                                    // For other server codes, a reply lacking "messages.en" throws
                                    // before this intent is built, and FA162 is sent instead.
                                    broadcast = new Intent().setAction("com.lanribex.lib.freetrack.checklicensefailed");
                                    broadcast.putExtra("error", ErrorMessageBuilder.getCustomFTErrorMessage(context, code, message));
                                    broadcast.putExtra("code", "FW" + code);
                            }
                            break;

                        default:
                            // An unknown status gives FA163.
                            broadcast = new Intent().setAction("com.lanribex.lib.freetrack.checklicensefailed");
                            broadcast.putExtra("error", res.getString(R.string.check_license_error_json_msg));
                            broadcast.putExtra("code", "FA163");
                    }
                } catch (JSONException e) {
                    // Parse failures print the trace and send FA162, the same code used below for
                    // non-I/O exceptions.
                    e.printStackTrace();
                    broadcast = new Intent().setAction("com.lanribex.lib.freetrack.checklicensefailed");
                    broadcast.putExtra("error", res.getString(R.string.check_license_error_json_msg));
                    broadcast.putExtra("code", "FA162");
                } finally {
                    // Broadcast message
                    context.sendBroadcast(broadcast);
                }
            }

            @Override
            public void onError(Exception e) {
                // Building error message
                Intent broadcast = new Intent().setAction("com.lanribex.lib.freetrack.checklicensefailed");
                // Each timeout type gets its own code, FA164 or FA165, ahead of the general I/O
                // code FA161. Anything that is not an IOException falls to FA162.
                if (e instanceof ConnectTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_connect_timeout_error_msg));
                    broadcast.putExtra("code", "FA164");
                } else if (e instanceof SocketTimeoutException) {
                    broadcast.putExtra("error", res.getString(R.string.request_socket_timeout_error_msg));
                    broadcast.putExtra("code", "FA165");
                } else if (e instanceof IOException) {
                    broadcast.putExtra("error", res.getString(R.string.request_error_io_msg));
                    broadcast.putExtra("code", "FA161");
                } else {
                    broadcast.putExtra("error", res.getString(R.string.check_license_error_json_msg));
                    broadcast.putExtra("code", "FA162");
                }

                // Broadcast error
                context.sendBroadcast(broadcast);
            }
        });
    }
}
