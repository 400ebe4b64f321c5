/*
 * Checks that a BaseRequest whose outcome arrives with no listener attached keeps that outcome and
 * hands it over exactly once. The test starts a TatOkatoRequest against the test server with a
 * null listener and waits until it is no longer pending. It then attaches a Recorder and calls
 * deliverCachedResponse twice. The same steps are repeated with the server stopped, so the kept
 * outcome is an error instead of a list. Recorder turns every listener callback into a short
 * string, so the delivered order can be compared as one list.
 */
package ru.lanmeno.shtrafy.network;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.lanmeno.shtrafy.AppTestCase;
import ru.lanmeno.shtrafy.model.TatOkato;
import ru.lanmeno.shtrafy.network.api.TatOkatoRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * BaseRequest keeps the outcome that arrives while no listener is attached (a screen being
 * rebuilt) and replays it, once, to the listener set later.
 */
public class BaseRequestTest extends AppTestCase {

    @Test
    public void outcomeWithoutListenerIsReplayedOnceToTheNextListener() throws Exception {
        // The null listener is the case under test: the answer arrives while nobody is attached to
        // receive it.
        final TatOkatoRequest request = new TatOkatoRequest(null);
        RequestManager.execute(request);
        // The request is still pending right after execute, so the answer arrives later; waitFor
        // polls until it has come.
        assertTrue(request.isPending());
        waitFor("the answer", () -> !request.isPending());

        Recorder recorder = new Recorder();
        request.setListener(recorder);
        request.deliverCachedResponse();
        request.deliverCachedResponse();
        // Only "finished" and the outcome are replayed, and "started" never is. The second call
        // adds nothing, which proves the kept outcome is handed over once. The 3 is the size of
        // the list the test server returns.
        assertEquals(Arrays.asList("finished", "response 3"), recorder.events);

        // A stopped server: the error is kept the same way.
        mServer.stop();
        final TatOkatoRequest failing = new TatOkatoRequest(null);
        RequestManager.execute(failing);
        waitFor("the error", () -> !failing.isPending());
        Recorder late = new Recorder();
        failing.setListener(late);
        failing.deliverCachedResponse();
        failing.deliverCachedResponse();
        // The error path replays in the same order: "finished" first, then "error", and again only
        // once.
        assertEquals(Arrays.asList("finished", "error"), late.events);
    }

    /**
     * Records each callback as a string, in call order. A response is recorded together with its
     * size, so one comparison checks both the kind of outcome and its content.
     */
    private static class Recorder implements BaseListener<List<TatOkato>> {
        final List<String> events = new ArrayList<String>();

        @Override
        public void onRequestStarted() {
            events.add("started");
        }

        @Override
        public void onRequestFinished() {
            events.add("finished");
        }

        @Override
        public void onRequestCanceled() {
            events.add("canceled");
        }

        @Override
        public void onServerError(VolleyError error) {
            events.add("error");
        }

        @Override
        public void onResponse(List<TatOkato> response) {
            events.add("response " + response.size());
        }
    }
}
