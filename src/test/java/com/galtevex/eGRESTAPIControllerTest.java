package com.galtevex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.HttpServlet;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.glassfish.jersey.test.DeploymentContext;
import org.glassfish.jersey.test.JerseyTest;
import org.glassfish.jersey.test.ServletDeploymentContext;
import org.glassfish.jersey.test.TestProperties;
import org.glassfish.jersey.test.grizzly.GrizzlyWebTestContainerFactory;
import org.glassfish.jersey.test.spi.TestContainerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.EgManagerStub;

/** Each job of the router, deployed as web.xml deploys it, against the eG manager stand-in. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
public class eGRESTAPIControllerTest extends JerseyTest {
	
	private static final String UNREACHABLE = "Unable to connect manager. Please verify manager url and make sure that eG manager is running";
	private static final String PWD = Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8));
	private HttpServer manager;
	private String managerUrl;
	
	@BeforeAll
	public void start() throws Exception {
		forceSet(TestProperties.CONTAINER_PORT, "0");
		manager = EgManagerStub.start(0, "admin", "secret", false);
		managerUrl = "http://127.0.0.1:" + manager.getAddress().getPort();
		super.setUp();
	}
	
	@AfterAll
	public void stop() throws Exception {
		super.tearDown();
		manager.stop(0);
	}
	
	@Override
	protected TestContainerFactory getTestContainerFactory() {
		return new GrizzlyWebTestContainerFactory();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected DeploymentContext configureDeployment() {
		try {
			Document webXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/web.xml"));
			String servletClass = webXml.getElementsByTagName("servlet-class").item(0).getTextContent().trim();
			ServletDeploymentContext.Builder builder = ServletDeploymentContext.forServlet((Class<? extends HttpServlet>) Class.forName(servletClass));
			NodeList params = webXml.getElementsByTagName("init-param");
			for(int i = 0; i < params.getLength(); i++) {
				Element param = (Element) params.item(i);
				builder.initParam(param.getElementsByTagName("param-name").item(0).getTextContent().trim(),
						param.getElementsByTagName("param-value").item(0).getTextContent().trim());
			}
			return builder.build();
		} catch (Exception e) {
			throw new IllegalStateException("web.xml could not be read", e);
		}
	}
	
	@Override
	protected void configureClient(ClientConfig config) {
		config.register(MultiPartFeature.class);
	}
	
	private Invocation.Builder call(String path, String url, String user, String pwd) {
		return target(path).request().header("managerurl", url).header("user", user).header("pwd", pwd);
	}
	
	private JsonObject json(Response response, int status) {
		assertEquals(status, response.getStatus());
		return JsonParser.parseString(response.readEntity(String.class)).getAsJsonObject();
	}
	
	private void assertEcho(JsonObject echo, String method, String path, String body) {
		assertEquals(method, echo.get("method").getAsString());
		assertEquals(path, echo.get("path").getAsString());
		assertEquals("admin", echo.get("user").getAsString());
		assertEquals(body, echo.get("body").getAsString());
	}
	
	@Test
	public void analyticsPostsABodyAndGetsWithoutOne() {
		assertEcho(json(call("analytics/getAlarms", managerUrl, "admin", PWD).post(Entity.json("{\"zone\":\"a\"}")), 200),
				"POST", "/final/analytics/getAlarms", "{\"zone\":\"a\"}");
		assertEcho(json(call("analytics/getAlarms", managerUrl, "admin", PWD).post(Entity.json("")), 200),
				"GET", "/final/analytics/getAlarms", "");
	}
	
	@Test
	public void measureGraphComesAsAPngDownload() throws Exception {
		Response response = call("analytics/getMeasureGraph", managerUrl, "admin", PWD).post(Entity.json("{\"test\":\"Ping\"}"));
		assertEquals(200, response.getStatus());
		assertEquals("image/png", response.getMediaType().toString());
		assertEquals("attachment; filename=\"getMeasureGraph.png\"", response.getHeaderString("Content-Disposition"));
		byte[] png = response.readEntity(byte[].class);
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
		assertEquals(320, ImageIO.read(new ByteArrayInputStream(png)).getWidth());
	}
	
	@Test
	public void miscserviceIsAGet() {
		assertEcho(json(call("miscservice/getVersion", managerUrl, "admin", PWD).post(Entity.json("")), 200),
				"GET", "/final/miscservice/getVersion", "");
	}
	
	@Test
	public void orchestrationPostsToTheLowerCasedApiAndTwoSegmentPaths() {
		assertEcho(json(call("orchestration/AddComponent", managerUrl, "admin", PWD).post(Entity.json("{\"c\":1}")), 200),
				"POST", "/final/orchestration/addcomponent", "{\"c\":1}");
		assertEcho(json(call("orchestration/component/add", managerUrl, "admin", PWD).post(Entity.json("{\"c\":2}")), 200),
				"POST", "/final/orchestration/component/add", "{\"c\":2}");
	}
	
	@Test
	public void httpsManagerIsReachedOnlyWhenTrustedAndNamedInItsCertificate() throws Exception {
		HttpServer httpsManager = EgManagerStub.start(0, "admin", "secret", true);
		try {
			String url = "https://localhost:" + httpsManager.getAddress().getPort();
			assertEquals(UNREACHABLE, json(call("miscservice/getVersion", url, "admin", PWD).post(Entity.json("")), 400).get("error").getAsString());
			System.setProperty("javax.net.ssl.trustStore", EgManagerStub.KEYSTORE.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", EgManagerStub.KEYSTORE_PASSWORD);
			assertEcho(json(call("miscservice/getVersion", url, "admin", PWD).post(Entity.json("")), 200),
					"GET", "/final/miscservice/getVersion", "");
			String otherName = "https://127.0.0.1:" + httpsManager.getAddress().getPort();
			assertEquals(UNREACHABLE, json(call("miscservice/getVersion", otherName, "admin", PWD).post(Entity.json("")), 400).get("error").getAsString());
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			httpsManager.stop(0);
		}
	}
	
	private Response upload(String fileName, String content) {
		FormDataMultiPart form = new FormDataMultiPart();
		form.bodyPart(new StreamDataBodyPart("file", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), fileName));
		return call("orchestration/addComponent/bulk", managerUrl, "admin", PWD).post(Entity.entity(form, form.getMediaType()));
	}
	
	@Test
	public void bulkSendsTheCsvRows() {
		assertEcho(json(upload("hosts.csv", "\uFEFFname,type\n\nweb1,Web\n"), 200),
				"POST", "/final/orchestration/addComponent/bulk?fileType=csv", "name,type#~#web1,Web#~#");
	}
	
	@Test
	public void bulkRefusesBadUploads() {
		assertEquals("Required csv file", json(upload("hosts.txt", "name\n"), 400).get("error").getAsString());
		assertEquals("No data in form-data file", json(upload("hosts.csv", "\n \n"), 400).get("error").getAsString());
		FormDataMultiPart form = new FormDataMultiPart().field("other", "x");
		Response noFile = call("orchestration/addComponent/bulk", managerUrl, "admin", PWD).post(Entity.entity(form, form.getMediaType()));
		assertEquals("Invalid form-data", json(noFile, 400).get("error").getAsString());
	}
	
	@Test
	public void headersMustBeGivenAndNotEmpty() {
		Response missing = target("miscservice/getVersion").request().header("managerurl", managerUrl).header("user", "admin").post(Entity.json(""));
		assertEquals(" Bad Request. Header parameters : Username or Password or Manager Url is missing", json(missing, 400).get("error").getAsString());
		assertEquals("Bad Request. Manager Url,Username,password is not provided",
				json(call("miscservice/getVersion", "", "", "").post(Entity.json("")), 400).get("error").getAsString());
	}
	
	@Test
	public void refusedLoginsAndAnUnreachableManager() throws Exception {
		String wrongPwd = Base64.getEncoder().encodeToString("guess".getBytes(StandardCharsets.UTF_8));
		JsonObject refused = json(call("miscservice/getVersion", managerUrl, "admin", wrongPwd).post(Entity.json("")), 401);
		assertEquals("Invalid password for user admin", refused.get("error").getAsString());
		assertEquals("Unauthorized user", json(call("miscservice/getVersion", managerUrl, "nobody", PWD).post(Entity.json("")), 401).get("error").getAsString());
		int freePort;
		try (ServerSocket socket = new ServerSocket(0)) {
			freePort = socket.getLocalPort();
		}
		JsonObject unreachable = json(call("miscservice/getVersion", "http://127.0.0.1:" + freePort, "admin", PWD).post(Entity.json("")), 400);
		assertEquals(UNREACHABLE, unreachable.get("error").getAsString());
	}
}
