package cms;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapHandler;
import org.eclipse.californium.core.CoapObserveRelation;
import org.eclipse.californium.core.coap.Request;
import org.eclipse.californium.core.coap.Response;
import org.eclipse.californium.core.network.CoapEndpoint;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in (test side) for the CMS, the management server that commands panels: its CoAP client
 * (Californium), which reads and observes the panel's "status" and "info" resources from a local
 * address of its own.
 */
public class CmsCoapClient {
    private final CoapEndpoint endpoint;
    private final String panelUri;

    /** localAddress: the address the CMS sends from (the one the panel has in its CMS list). */
    public CmsCoapClient(String localAddress, String panelHost, int panelPort) throws IOException {
        endpoint = new CoapEndpoint(new InetSocketAddress(localAddress, 0));
        endpoint.start();
        panelUri = "coap://" + panelHost + ":" + panelPort + "/";
    }

    /** The response to a GET of the resource, or null when none came (refused or no answer). */
    public Response get(String resource) throws InterruptedException {
        return send(resource).waitForResponse(5000);
    }

    /** True when the panel refuses (resets) a GET of the resource. */
    public boolean isRefused(String resource) throws InterruptedException {
        Request request = send(resource);
        request.waitForResponse(5000);
        return request.isRejected();
    }

    private Request send(String resource) {
        Request request = Request.newGet();
        request.setURI(panelUri + resource);
        endpoint.sendRequest(request);
        return request;
    }

    public CoapObserveRelation observe(String resource, CoapHandler handler) {
        return new CoapClient(panelUri + resource).setEndpoint(endpoint).setTimeout(5000).observeAndWait(handler);
    }

    public void close() {
        endpoint.destroy();
    }
}
