/*
 * Stand-in for the OA system's SOAP web service on 127.0.0.1:18081, path /axis/services/OaService,
 * served by Apache Axis 1.4's own SimpleAxisServer. doPostFlow starts an approval flow from a form,
 * workflowGetBack withdraws a running flow, addReview starts a flow from a review form. Replies are
 * computed from what was sent; flows live in memory.
 */
package stubs;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.axis.configuration.EngineConfigurationFactoryFinder;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class OaSystemStub {

    public static final int PORT = 18081;
    /** Flows by id: creator, templateId, form, status (running or withdrawn). */
    private static final Map<String, Map<String, String>> FLOWS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static SimpleAxisServer server;

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        SimpleProvider config = new SimpleProvider(EngineConfigurationFactoryFinder.newFactory().getServerEngineConfig());
        SOAPService service = new SOAPService(new RPCProvider());
        service.setOption("className", OaSystemStub.class.getName());
        service.setOption("allowedMethods", "doPostFlow workflowGetBack addReview");
        config.deployService("OaService", service);
        server = new SimpleAxisServer();
        server.setMyConfig(config);
        server.setServerSocket(new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress()));
        server.start(true);
    }

    /** The recorded flow with this id, or null. */
    public static Map<String, String> flow(String id) {
        return FLOWS.get(id);
    }

    public String doPostFlow(String loginName, String formJson) {
        Map<?, ?> form;
        try {
            form = new Gson().fromJson(formJson, Map.class);
        } catch (JsonSyntaxException e) {
            return reply("0", "Form is not a JSON object");
        }
        if (loginName == null || loginName.trim().isEmpty()) {
            return reply("0", "LoginName is empty");
        }
        if (form == null || form.get("templateId") == null || form.get("templateId").toString().isEmpty()) {
            return reply("0", "Form has no templateId");
        }
        return reply("1", record(loginName, form.get("templateId").toString(), formJson));
    }

    public String workflowGetBack(String loginName, String employeeCode, String workflowId) {
        Map<String, String> flow = FLOWS.get(workflowId);
        if (flow == null || !"running".equals(flow.get("status"))) {
            return reply("0", "No running flow " + workflowId);
        }
        flow.put("status", "withdrawn");
        return reply("1", "Flow " + workflowId + " withdrawn by " + employeeCode);
    }

    /** The form is a run of XML elements; docCreator holds {"LoginName":..}. Answers the new flow id. */
    public String addReview(String form) throws Exception {
        Document review = DocumentHelper.parseText("<review>" + form + "</review>");
        Map<?, ?> creator = new Gson().fromJson(review.valueOf("/review/docCreator"), Map.class);
        String templateId = review.valueOf("/review/fdTemplateId");
        if (creator == null || creator.get("LoginName") == null || templateId.isEmpty()) {
            throw new IllegalArgumentException("Review needs docCreator LoginName and fdTemplateId");
        }
        return record(creator.get("LoginName").toString(), templateId, form);
    }

    private static String record(String creator, String templateId, String form) {
        String id = "FD" + NEXT_ID.getAndIncrement();
        Map<String, String> flow = new ConcurrentHashMap<>();
        flow.put("creator", creator);
        flow.put("templateId", templateId);
        flow.put("form", form);
        flow.put("status", "running");
        FLOWS.put(id, flow);
        return id;
    }

    private static String reply(String flag, String info) {
        return "{\"doPostFlowFlag\":\"" + flag + "\",\"doPostFlowInfo\":" + new Gson().toJson(info) + "}";
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("OA stand-in listening on http://127.0.0.1:" + PORT + "/axis/services/OaService");
        Thread.currentThread().join();
    }
}
