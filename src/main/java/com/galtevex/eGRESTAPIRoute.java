/*
 * Forwards authenticated API calls to a manager server and turns its replies or failures into
 * JAX-RS responses, using JSON code/error bodies for failures. processRequest decodes the Base64
 * password and scrambles both credentials with encrypt. It checks them through validateUser, which
 * reads the authentication servlet via fetchDataFromResource, then dispatches by type to endpoints
 * under managerUrl/final/type with the scrambled credentials as headers. doTheSsl runs before
 * https calls, setting process-wide HttpsURLConnection defaults and replacing the shared client
 * field. readData flattens an uploaded file into lines joined by FILE_CONTENT_SEP for bulk
 * orchestration.
 */
package com.galtevex;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.binary.Base64;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class eGRESTAPIRoute {
	/**
	 * Created lazily in processRequest and replaced by doTheSsl for https managers; later calls on
	 * this instance reuse whichever client was set last.
	 */
	Client client = null;
	/**
	 * Appended after every non-empty line by readData; the controller strips it to detect files
	 * with no content.
	 */
	static final String FILE_CONTENT_SEP = "#~#";
	
	/**
	 * Returns the upstream status and body for the analytics, miscservice and orchestration types;
	 * any other or null type leaves response unset, so null is returned.
	 */
	public Response processRequest(String username, String password, String managerUrl, String type, String api,String requestData, boolean isBulk) {
		
		Response response = null;
		String decryptedPwd = "",downloadFilename="";
		JSONObject responseObj = new JSONObject();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		
		try {
			if(username != null && password != null && managerUrl != null) {
				// The pwd header carries Base64 text; the emptiness check below tests the decoded
				// value, so a header decoding to nothing counts as missing.
				decryptedPwd = new String(Base64.decodeBase64(password));
				if(!username.isEmpty() && !decryptedPwd.isEmpty() && !managerUrl.isEmpty()){
					// Validation gets the manager URL before /final/type is appended below, and
					// the same scrambled credentials are reused for the forwarded headers.
					String validationStatus = validateUser(encrypt(username),encrypt(decryptedPwd),managerUrl);
					// The colon-separated scrambled values are URL-encoded before being sent as
					// the user and pwd headers.
					String authUserName = URLEncoder.encode(encrypt(username));
	    			String authPwd = URLEncoder.encode(encrypt(decryptedPwd));
	    			// A base URL U with type analytics becomes U/final/analytics; each branch then
	    			// adds the api as a path.
	    			managerUrl += "/final/"+type;
					if(validationStatus != null && validationStatus.equalsIgnoreCase("success")){
						if(client == null)
						client = ClientBuilder.newClient();
						// Rebuilds the client with the custom SSL context on every https request,
						// discarding the one created just above.
						if(managerUrl.startsWith("https:")){
	    					doTheSsl();	
						}
						if(type != null){
							if(type.equalsIgnoreCase("analytics")){
								WebTarget target = client.target(managerUrl).path("/"+api);
								// A null body still takes the POST branch; only a non-null,
								// whitespace-only body is sent as a GET.
								if(requestData == null || (!requestData.trim().equals(""))){									
									Invocation.Builder invocation = target.request(MediaType.APPLICATION_JSON)
																			.header("pwd", authPwd)
																			.header("user", authUserName);
									// The getMeasureGraph reply is parsed as JSON; a parse failure
									// falls into the catch below and becomes a 500.
									if(api.equals("getMeasureGraph")){
										Response res = invocation.post(Entity.entity(requestData,MediaType.APPLICATION_JSON), Response.class);
										int statusCode = res.getStatus();
										String result = res.readEntity(String.class);
										JSONObject responseBody = (JSONObject) new JSONParser().parse(result);
										
   									 	// When the reply names a file, the Base64 graphImage field
   									 	// is decoded and returned as a PNG attachment under that
   									 	// name.
   									 	if(responseBody.containsKey("fileName")){
   									 		downloadFilename = responseBody.get("fileName").toString();
   									        byte[] bytes = Base64.decodeBase64(responseBody.get("graphImage").toString());
   									        response = Response
   									                 .ok(bytes, "image/png")
   									                 .header("Content-Disposition", "attachment; filename=\""+downloadFilename+"\"")
   									                 .build();
   									    }else{
   									    	// Otherwise the upstream status and raw body pass
   									    	// through unchanged.
   									    	response = Response.status(statusCode).entity(result).build();
   									    }
									}else{
										Response res = invocation.post(Entity.entity(requestData,MediaType.APPLICATION_JSON), Response.class);
										int statusCode = res.getStatus();
										String result = res.readEntity(String.class);
										response = Response.status(statusCode).entity(result).build();
									}
								}else{
									Response res = target.request()
															.header("pwd", authPwd)
															.header("user", authUserName)
															.get(Response.class);
									int statusCode = res.getStatus();
									String result = res.readEntity(String.class);
									response = Response.status(statusCode).entity(result).build();
								}
							}else if (type.equalsIgnoreCase("miscservice")) {
								// miscservice calls are always GETs, so requestData is ignored
								// here.
								Response res = client.target(managerUrl).path("/"+api)
																			.request()
																			.header("pwd", authPwd)
																			.header("user", authUserName)
																			.get(Response.class);
								int statusCode = res.getStatus();
								String result = res.readEntity(String.class);
									
								response = Response.status(statusCode).entity(result).build();
							}else if(type.equalsIgnoreCase("orchestration")){
								Response res;
								// Bulk calls post the separator-joined CSV text to api/bulk with
								// fileType=csv, sent under a JSON media type.
								if(isBulk){
									res = client.target(managerUrl).path("/"+api+"/bulk")
																	.queryParam("fileType","csv")
																	.request()
																	.header("user", authUserName)
																	.header("pwd", authPwd)
																	.post(Entity.entity(requestData,MediaType.APPLICATION_JSON), Response.class);
								}else{
									// Only this non-bulk orchestration path lowercases the api
									// segment.
									res = client.target(managerUrl).path("/"+api.toLowerCase())
																	.request()
																	.header("user", authUserName)
																	.header("pwd", authPwd)
																	.post(Entity.entity(requestData,MediaType.APPLICATION_JSON), Response.class);
								}
								int statusCode = res.getStatus();
								String result = res.readEntity(String.class);
								response = Response.status(statusCode).entity(result).build();
							}
						}
					}else if(validationStatus != null && validationStatus.startsWith("Error:")){
						// Keeps the text after the first Error: marker, trimmed; e.g. "Error:  x "
						// gives "x".
						String error = validationStatus.substring(validationStatus.indexOf("Error:") + ("Error:").length());
						if(error != null && error.length()>0){
							error = error.trim();
						}
						responseObj.put("code", 401);
						responseObj.put("error",error);
						String json = gson.toJson(responseObj);
						response = Response.status(Status.UNAUTHORIZED).entity(json).build();
					}else if(validationStatus != null && validationStatus.startsWith("connectionerror")){
						responseObj.put("code", 400);
						responseObj.put("error","Unable to connect manager. Please verify manager url and make sure that eG manager is running");
						String json = gson.toJson(responseObj);
						response = Response.status(Status.BAD_REQUEST).entity(json).build();
					}else{
						// Covers the failure status and any other validation reply.
						responseObj.put("code", 401);
						responseObj.put("error","Unauthorized user");
						String json = gson.toJson(responseObj);
						response = Response.status(Status.UNAUTHORIZED).entity(json).build();
					}
				} else {
					// Lists each empty field in order; e.g. empty manager URL and password give
					// "Bad Request. Manager Url,password is not provided".
					String errorMessage = "";
					if(managerUrl.isEmpty()){
						errorMessage = "Manager Url";
					}
					if(username.isEmpty()){
						if (errorMessage.trim().isEmpty()) {
							errorMessage = "Username";
						}else {
							errorMessage += ",Username";
						}
					}
					if(decryptedPwd.isEmpty()){
						if (errorMessage.trim().isEmpty()) {
							errorMessage = "Password";
						}else {
							errorMessage += ",password";
						}
					}
					errorMessage += " is not provided";
					responseObj.put("code", 400);
					responseObj.put("error", "Bad Request. " + errorMessage);
					String json = gson.toJson(responseObj);
					response = Response.status(Status.BAD_REQUEST).entity(json).build();
				}
			} else {
				// Reached when any of the three headers is absent entirely, before any decoding.
				String err = " Bad Request. Header parameters : Username or Password or Manager Url is missing";
				responseObj.put("code", 400);
				responseObj.put("error", err);
				String json = gson.toJson(responseObj);
				response = Response.status(Status.BAD_REQUEST).entity(json).build();
			}
		} catch (Exception e) {
			// Any exception, including upstream connection or JSON parse failures, becomes a 500
			// with a fixed pointer to the manager logs; the stack trace goes to stderr.
			responseObj.put("code", 500);
			responseObj.put("error", "Server Error. Please check /manager/logs/error_log or managererr_log " 
					+ " in the installation directory for more information.");
			String json = gson.toJson(responseObj);
			response = Response.status(Status.INTERNAL_SERVER_ERROR).entity(json).build();
			e.printStackTrace();
		}
		return response;
	}
	
	public String validateUser(String eGUname, String eGUpass, String managerURL) {
		String status = "";
		try {
			// Credentials arrive already scrambled and are URL-encoded as query parameters;
			// managerURL here is the base without /final/type.
			String url =  managerURL+"/final/servlet/com.egurkha.APIAuthenticationServlet?uname=" + URLEncoder.encode(eGUname) + "&upass=" + URLEncoder.encode(eGUpass)+"&from=mobile";
			String loginStatus = fetchDataFromResource(url);
			// A reply containing loginSuccess anywhere counts as success; one starting with Error:
			// is returned whole so processRequest can extract its message.
			if (loginStatus != null && loginStatus.indexOf("loginSuccess") > -1) {
				status = "success";
			}
			else if(loginStatus != null && loginStatus.startsWith("Error:")){
				status = loginStatus;
			}
			else {
				status = "failure";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception thrown while building the URL or reading the reply maps to
			// connectionerror.
			status = "connectionerror";
		}
		return status;
	}
	public String  fetchDataFromResource(String strURL) {
        // Sets the process-wide HttpsURLConnection socket factory and hostname verifier before the
        // connection below is opened.
        if(strURL.startsWith("https:")){
        	doTheSsl();
        }
        StringBuffer sb = null;
        try {
            URL url = new URL(strURL);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.connect();
            BufferedReader bReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
            sb = new StringBuffer();
            String line = null;
            while ((line = bReader.readLine()) != null) {
                // readLine strips terminators, so each line is re-terminated with \n.
                sb.append(line + "\n");
            }
            con.disconnect();
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
        } catch (ConnectException ce) {
            ce.printStackTrace();
        } catch (SocketException e) {
        	e.printStackTrace();
        }catch (Exception e) {
           e.printStackTrace();
        }
        return sb.toString();
    }
	
	/**
	 * Builds an SSL context with no key managers and MyX509TrustManager as its only trust manager,
	 * installs it and MyHostnameVerifier as JVM-wide HttpsURLConnection defaults, then replaces
	 * the client field so Jersey calls use the same settings. A failure is printed and leaves the
	 * previous client in place.
	 */
	public void doTheSsl() {
		try {
			MyX509TrustManager myTm = new MyX509TrustManager();
			KeyManager[] keyManagerArray = null;
			TrustManager[] trustManagerArray = new TrustManager[] { myTm };
			SSLContext sslContext = SSLContext.getInstance("SSL");
			sslContext.init(keyManagerArray, trustManagerArray, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new MyHostnameVerifier());

			client = ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier(new MyHostnameVerifier()).build();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: lines "a,b", "" and "c" give "a,b#~#c#~#", since empty lines are dropped.
	 * resultString starts empty and is only appended to, so the result is never null.
	 */
	public String readData(InputStream fileInputStream,FormDataContentDisposition contentDispositionHeader){
		String resultString = "";
		InputStreamReader is = null;
		BufferedReader br  = null;
		try {
			is = new InputStreamReader(fileInputStream, "UTF-8");
			br = new BufferedReader(is);
			String line =  br.readLine();
			if(line != null){
				char[] characters=line.toCharArray();
		        // Drops a leading byte-order mark from the first line so the first CSV field is
		        // not prefixed by it.
		        if (characters.length != 0 && characters[0] == '\uFEFF') {
		            line = line.substring(1);
		        }
			}
			while(line != null) {
				if(!(line.equals("")) && line.length() >0)
				resultString += line + FILE_CONTENT_SEP;
				line =  br.readLine();
			}
		} catch(Exception ex) {
			// On a UTF-8 read failure, reading continues on the same stream with the platform
			// default charset, appending to whatever was already collected.
			System.err.println("[API ROUTER]"+"File reading in non UTF-8 mode"+ex);
			try{			
				is = new InputStreamReader(fileInputStream); 
				br = new BufferedReader(is);
				String line =  br.readLine();
				while(line != null) {
					if(!(line.equals("")) && line.length() >0)
					resultString += line + FILE_CONTENT_SEP;
					line =  br.readLine();
				}
			} catch(Exception handEx){
				System.err.println("[API ROUTER]"+"Problem while reading the file"+handEx);
			}
		}
		try{
			// Readers are closed only after both read attempts, since the fallback reuses the same
			// underlying stream.
			if(br != null){
				br.close();
			}
			if(is != null){
				is.close();
			}
		}catch(Exception ex) {
		}
		return resultString;
	}
	
	public static String encrypt(String inputword){

	        // Each UTF-8 byte b at index i becomes (byte)(124 - b + 3i), wrapping into the signed
	        // byte range; e.g. "ab" gives 27 and 29, written reversed as "29:27".
	        int key = 124;
	        if(inputword != null && inputword.length() < 2) {// strings shorter than two characters are passed through unchanged
	        	return inputword;
	        }
	        byte[] charArray = null;
	        // A null input skips the length check and fails in getBytes; that exception is caught,
	        // leaving charArray null, so null is returned.
	        try{
	        	 charArray = inputword.getBytes("UTF-8");
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        if(charArray == null || charArray.length == 0)
	        	return inputword;

	        StringBuffer encryptedWord = new StringBuffer(charArray.length);

	        for(int i = 0; i < charArray.length; i++) {
	            charArray[i]=(byte)(key - charArray[i]+i*3);
	        }

	        // Bytes are appended as signed decimal numbers, so a wrapped value such as -79 appears
	        // with its minus sign.
	        for(int k = charArray.length-1; k >=0 ; k-- ) {
	            encryptedWord.append(charArray[k]);
	            if(k != 0)
	                encryptedWord.append(":");
	        }

	        return encryptedWord.toString();
	    }

}
