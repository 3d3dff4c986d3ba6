/*
 * Exposes POST endpoints that read manager URL, user and Base64 password headers and pass accepted
 * calls to one eGRESTAPIRoute instance. One- and two-segment paths forward the raw body as a
 * non-bulk call. The orchestration bulk endpoint takes a multipart CSV upload, flattens it through
 * readData into separator-joined lines, and forwards it as an orchestration bulk call.
 */
package com.galtevex;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("/")
public class eGRESTAPIController {
	
	eGRESTAPIRoute restServiceRoute = new eGRESTAPIRoute();
	
	@POST
	@Path("/{type}/{api}")
	@Produces({"application/json", "application/octet-stream"})
	public Response processRequest(@HeaderParam(value = "managerurl") String managerUrl,@HeaderParam(value = "user") String username,@HeaderParam(value = "pwd")String password, String requestData,@PathParam("type")String type,@PathParam("api")String api)
	{
		return restServiceRoute.processRequest(username,password,managerUrl,type,api,requestData,false);
	}
	
	@POST
	@Path("/{type}/{api}/{api2}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response processRequest(@HeaderParam(value = "managerurl") String managerUrl,@HeaderParam(value = "user") String username,@HeaderParam(value = "pwd")String password, String requestData,@PathParam("type")String type,@PathParam("api")String api,@PathParam("api2")String api2)
	{
		// Rejoins the two trailing path segments, so /analytics/a/b reaches the route with api
		// "a/b".
		api = api+"/"+api2;
		return restServiceRoute.processRequest(username,password,managerUrl,type,api,requestData,false);
	}
	
	@POST
	@Path("/orchestration/{api}/bulk")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public Response processBulkRequest(@PathParam(value = "api") String api,@HeaderParam (value="managerurl")String managerUrl,
			@HeaderParam(value = "user") String username,@HeaderParam(value = "pwd")String password, 
			@FormDataParam(value = "file") InputStream fileInputStream,
			@FormDataParam(value = "file") FormDataContentDisposition contentDispositionHeader) {
		Map<String,Object> responseMap = new LinkedHashMap<String,Object>();
		// Both values come from the same "file" part, so either being null means no usable file
		// part was sent.
		if (fileInputStream == null || contentDispositionHeader == null) {
			responseMap.put("code",400);
			responseMap.put("error","Invalid form-data");
			return Response.status(Status.BAD_REQUEST).entity(responseMap).build();
		}else{
			String resultString = "";
			// With no file name the extension check and the read are skipped, and an empty string
			// is forwarded as the bulk body.
			if(contentDispositionHeader.getFileName() != null){
				if(!contentDispositionHeader.getFileName().toLowerCase().endsWith(".csv")) {
					responseMap.put("code",400);
					responseMap.put("error","Required csv file");
					return Response.status(Status.BAD_REQUEST).entity(responseMap).build();
				}
				resultString = restServiceRoute.readData(fileInputStream, contentDispositionHeader);
				if(resultString != null){
					// Strips the separators readData appended, so a file holding only whitespace
					// lines, e.g. "  #~#", trims to empty and is rejected.
					if(resultString.replaceAll(eGRESTAPIRoute.FILE_CONTENT_SEP, "").trim().isEmpty()){
						responseMap.put("code",400);
						responseMap.put("error","No data in form-data file");
						return Response.status(Status.BAD_REQUEST).entity(responseMap).build();
					}
				}else{
					responseMap.put("code",400);
					responseMap.put("error","No data in form-data file");
					return Response.status(Status.BAD_REQUEST).entity(responseMap).build();
				}
			}
			// Type is fixed to orchestration and the bulk flag set, so the route posts to the
			// api's /bulk path with fileType=csv.
			return restServiceRoute.processRequest(username,password,managerUrl,"orchestration",api,resultString,true);
		}
	}
	
}
