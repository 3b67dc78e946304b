/* Stand-in for the VoiceXML interpreter: runs a plain subset of VoiceXML 2.0 on the platform's services. */
package com.ibm.vxi.intp;

import com.ibm.vxi.srvc.Grammar;
import com.ibm.vxi.srvc.GrammarException;
import com.ibm.vxi.srvc.ResourceException;
import com.ibm.vxi.srvc.Service;
import com.ibm.vxi.srvc.ServiceException;
import com.ibm.vxi.srvc.ServiceMgr;
import com.ibm.vxi.srvc.ServiceStateError;
import com.ibm.vxi.srvc.UnsupportedLanguageError;
import com.ibm.vxi.srvc.asr.ASRService;
import com.ibm.vxi.srvc.asr.GrammarEvent;
import com.ibm.vxi.srvc.asr.GrammarListener;
import com.ibm.vxi.srvc.aud.AudEvent;
import com.ibm.vxi.srvc.aud.AudFormatException;
import com.ibm.vxi.srvc.aud.AudListener;
import com.ibm.vxi.srvc.aud.AudService;
import com.ibm.vxi.srvc.ctrl.CtrlService;
import com.ibm.vxi.srvc.tel.DTMFEvent;
import com.ibm.vxi.srvc.tel.DTMFListener;
import com.ibm.vxi.srvc.tel.DisconnectEvent;
import com.ibm.vxi.srvc.tel.DisconnectListener;
import com.ibm.vxi.srvc.tel.TelService;
import com.ibm.vxi.srvc.tel.TransferListener;
import com.ibm.vxi.srvc.tts.TTSService;
import com.ibm.vxi.srvc.tts.TextListener;
import com.ibm.vxi.utils.Logger;
import com.ibm.vxi.utils.SystemLogger;
import com.ibm.vxi.vxmlev.BreakpointEv;
import com.ibm.vxi.vxmlev.DocumentEv;
import com.ibm.vxi.vxmlev.ExecutionLocator;
import com.ibm.vxi.vxmlev.Locator;
import com.ibm.vxi.vxmlev.VXMLEventListener;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Runs one VoiceXML document for one call: forms with blocks, fields, records and transfers,
 * prompts, grammars, ECMAScript variables (one scope per dialog), noinput/nomatch handlers, log,
 * goto, exit and disconnect. Uncaught error events leave run() as a CatchEvent.
 */
public class Interpreter {
    private static final String[] MGR_KEYS = { "com.ibm.vxi.srvc.tts.mgr", "com.ibm.vxi.srvc.aud.mgr",
        "com.ibm.vxi.srvc.asr.mgr", "com.ibm.vxi.srvc.tel.mgr", "com.ibm.vxi.srvc.ctrl.mgr" };
    private static final int TTS = 0, AUD = 1, ASR = 2, TEL = 3, CTRL = 4;
    private static final int GOTO = 0, EXIT = 1, STOP = 2;
    private static final int LOG_INFO = 4, LOG_TRACE = 16;

    private SessionInfo session;
    private PropertyDescriptor properties;
    private VXMLEventListener listener;
    private boolean debug;
    private VXIEventSupportImplDebug debugSource = new VXIEventSupportImplDebug();

    private String uri;
    private Node root;
    private Locale locale;
    private Map variables;
    private String focus;
    private volatile boolean cancelled;
    private volatile boolean hungUp;
    private Thread paused;

    private ServiceMgr[] mgrs = new ServiceMgr[5];
    private Service[] services = new Service[5];
    private Events events = new Events();
    private Context cx;
    private Scriptable scope;
    private HashMap props = new HashMap();
    private HashSet recordings = new HashSet();
    private int recordCount;

    /**
     * Instantiates the logger named by property com.ibm.vxi.utils.logger once for all interpreters.
     */
    public Interpreter(SessionInfo session, FeatureDescriptor features, PropertyDescriptor properties,
        VXMLEventListener listener) {
        this.session = session;
        this.properties = properties;
        this.listener = listener;
        debug = Boolean.valueOf(String.valueOf(features.getFeature("com.ibm.vxi.intp.debugmode"))).booleanValue();
        synchronized (SystemLogger.class) {
            String loggerClass = properties.getProperty("com.ibm.vxi.utils.logger");
            if ((SystemLogger.getLogger() == null) && (loggerClass != null)) {
                try {
                    SystemLogger.setLogger((Logger) Class.forName(loggerClass).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException roe) {
                    throw new IllegalArgumentException("Logger " + loggerClass + ": " + roe);
                }
            }
        }
    }

    /**
     * Fetches the document (params as HTTP query or, with post, as form body) and parses it.
     */
    public void load(String uri, Map params, boolean post) throws CatchEvent {
        try {
            URL url = new URL(uri);
            String query = null;
            if ((params != null) && !params.isEmpty() && url.getProtocol().startsWith("http")) {
                StringBuffer sb = new StringBuffer();
                for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"));
                    sb.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
                query = sb.toString();
                if (!post) {
                    url = new URL(url + (url.getQuery() == null ? "?" : "&") + query);
                }
            }
            URLConnection c = url.openConnection();
            if (post && (query != null)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = c.getOutputStream();
                os.write(query.getBytes("UTF-8"));
                os.close();
            }
            load(url.toString(), c.getInputStream(), null);
        } catch (IOException ioe) {
            throw new CatchEvent("error.badfetch", uri + ": " + ioe.getMessage());
        }
    }

    /**
     * Parses the document read from the stream; uri is its base URI (may be null). The variables
     * are declared in the dialog scope when it runs.
     */
    public void load(String uri, InputStream document, Map variables) throws CatchEvent {
        this.uri = uri;
        this.variables = variables;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            int n;
            while ((n = document.read(buf)) != -1) {
                baos.write(buf, 0, n);
            }
            document.close();
            byte[] source = baos.toByteArray();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser parser = spf.newSAXParser();
            Parser handler = new Parser();
            InputSource is = new InputSource(new ByteArrayInputStream(source));
            is.setSystemId(uri);
            parser.parse(is, handler);
            root = handler.root;
            if (!"vxml".equals(root.name)) {
                throw new CatchEvent("error.badfetch", uri + ": not a VoiceXML document");
            }
            String encoding = (handler.encoding != null) ? handler.encoding : "UTF-8";
            String lang = root.attr("xml:lang");
            locale = (lang == null) ? Locale.getDefault() : Locale.forLanguageTag(lang);

            if (SystemLogger.isLoggable(LOG_TRACE)) {
                SystemLogger.log(new String(source, encoding));
                SystemLogger.log(LOG_TRACE, 50217, prefix() + ':' + uri);
            }
            ArrayList bps = new ArrayList();
            if (debug) {
                for (int i = 0; i < root.kids.size(); i++) {
                    if (isNode(root.kids.get(i), "form")) {
                        List items = ((Node) root.kids.get(i)).kids;
                        for (int j = 0; j < items.size(); j++) {
                            if (isItem(items.get(j))) {
                                Node item = (Node) items.get(j);
                                bps.add(new Locator(item.line, item.col));
                            }
                        }
                    }
                }
            }
            listener.documentLoaded(new DocumentEv(this, uri, source, encoding,
                debug ? (Locator[]) bps.toArray(new Locator[bps.size()]) : null));
        } catch (IOException ioe) {
            throw new CatchEvent("error.badfetch", uri + ": " + ioe.getMessage());
        } catch (SAXException se) {
            throw new CatchEvent("error.badfetch", uri + ": " + se.getMessage());
        } catch (ParserConfigurationException pce) {
            throw new CatchEvent("error.badfetch", uri + ": " + pce.getMessage());
        }
    }

    /**
     * The dialog starts at the form item whose name the expression yields.
     */
    public void setFocus(String js) {
        focus = js;
    }

    /**
     * Ends the dialog at the next step.
     */
    public void cancel() {
        cancelled = true;
        wake();
    }

    /**
     * Ends the wait of a dialog stopped at a breakpoint (the listener's wait ends on an interrupt).
     */
    private synchronized void wake() {
        if (paused != null) {
            paused.interrupt();
        }
    }

    /**
     * Runs the loaded document until its end, an exit, a disconnect or a hangup. A service or
     * script failure is an error event, unless the call hung up or the dialog was cancelled.
     */
    public void run() throws CatchEvent {
        Exception failure = null;
        cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            // Every variable, whether a document var, a form var, an item variable or a parameter,
            // lives in this one standard-objects scope, with only session as a separate object.
            // VoiceXML 2.0 instead nests application, document, dialog and anonymous scopes.
            scope = cx.initStandardObjects();
            createServices();
            boolean flush = true;
            try {
                initScope();
                Node form = null;
                String item = null;
                if (focus != null) {
                    item = Context.toString(eval(focus));
                    form = formOf(item);
                } else {
                    form = firstChild(root, "form");
                }
                while (form != null) {
                    try {
                        runForm(form, item);
                        form = null;
                    } catch (Jump j) {
                        if (j.kind != GOTO) {
                            throw j;
                        }
                        form = form(j.target);
                        item = null;
                    }
                }
            } catch (Jump j) {
                flush = (j.kind == EXIT);
            }
            if (flush) {
                ctrl().waitForOutput();
            }
        } catch (ServiceException se) {
            failure = se;
        } catch (ServiceStateError sse) {
            failure = sse;
        } catch (RhinoException re) {
            failure = re;
        } finally {
            for (int i = services.length - 1; i > -1; i--) {
                if (services[i] != null) {
                    mgrs[i].releaseService(services[i]);
                    services[i] = null;
                }
            }
            listener.documentUnloaded(new DocumentEv(this, uri, null, null, null));
            Context.exit();
            cx = null;
        }
        if ((failure != null) && !hungUp && !cancelled) {
            throw toEvent(failure);
        }
    }

    // ---- setup

    private void createServices() throws CatchEvent {
        for (int i = 0; i < MGR_KEYS.length; i++) {
            String mgr = properties.getProperty(MGR_KEYS[i]);
            try {
                mgrs[i] = (ServiceMgr) Class.forName(mgr).getDeclaredConstructor().newInstance();
                services[i] = mgrs[i].createService(locale, session);
            } catch (ServiceException se) {
                throw toEvent(se);
            } catch (ReflectiveOperationException roe) {
                throw new CatchEvent("error.noresource", mgr + ": " + roe);
            }
        }
        ((ASRService) services[ASR]).setGlobalRejectListener(events);
        ((TelService) services[TEL]).setGlobalRejectListener(events);
        ((TelService) services[TEL]).setDisconnectListener(events);
    }

    private void initScope() throws Jump, ServiceException, CatchEvent {
        Scriptable s = cx.newObject(scope);
        HashMap vars = session.getSessionVarExt();
        if (vars != null) {
            for (Iterator it = vars.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                ScriptableObject.putProperty(s, String.valueOf(e.getKey()), Context.javaToJS(e.getValue(), scope));
            }
        }
        ScriptableObject.putProperty(scope, "session", s);
        if (variables != null) {
            for (Iterator it = variables.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                ScriptableObject.putProperty(scope, String.valueOf(e.getKey()), Context.javaToJS(e.getValue(), scope));
            }
        }
        for (int i = 0; i < root.kids.size(); i++) {
            if (isNode(root.kids.get(i), "var")) {
                exec(root.kids.subList(i, i + 1));
            }
        }
    }

    // ---- the form interpretation algorithm

    private void runForm(Node form, String focusItem) throws Jump, ServiceException, CatchEvent {
        ArrayList items = new ArrayList();
        ArrayList names = new ArrayList();
        Node next = null;
        for (int i = 0; i < form.kids.size(); i++) {
            Object k = form.kids.get(i);
            if (isNode(k, "var")) {
                exec(form.kids.subList(i, i + 1));
            } else if (isItem(k)) {
                Node item = (Node) k;
                String name = (item.attr("name") != null) ? item.attr("name") : "_item" + i;
                items.add(item);
                names.add(name);
                // The item variable always starts as undefined, and the item's expr and cond
                // attributes are never read. In VoiceXML 2.0, expr gives the starting value and
                // cond guards whether the item can be selected.
                ScriptableObject.putProperty(scope, name, Undefined.instance);
                if (name.equals(focusItem)) {
                    next = item;
                }
            }
        }
        while (true) {
            checkStop();
            Node item = next;
            next = null;
            // The item chosen is simply the first one, in document order, whose variable is still
            // undefined. VoiceXML 2.0's form interpretation algorithm also skips items whose cond
            // evaluates to false.
            for (int i = 0; (item == null) && (i < items.size()); i++) {
                if (ScriptableObject.getProperty(scope, (String) names.get(i)) == Undefined.instance) {
                    item = (Node) items.get(i);
                }
            }
            if (item == null) {
                return;
            }
            String name = (String) names.get(items.indexOf(item));
            if (debug) {
                debugSource.setElement(item.name, item.line);
                breakpoint(item);
                checkStop();
            }
            props = new HashMap();
            addProperties(root, props);
            addProperties(form, props);
            addProperties(item, props);
            if (item.name.equals("block")) {
                ScriptableObject.putProperty(scope, name, Boolean.TRUE);
                exec(item.kids);
            } else if (item.name.equals("field")) {
                field(item, form, name);
            } else if (item.name.equals("record")) {
                record(item, form, name);
            } else {
                transfer(item, name);
            }
        }
    }

    /**
     * Stops before the item until the listener returns; once cancelled or hung up, not at all.
     */
    private void breakpoint(Node item) {
        synchronized (this) {
            if (cancelled || hungUp) {
                return;
            }
            paused = Thread.currentThread();
        }
        try {
            listener.breakpoint(new Breakpoint(item));
        } finally {
            synchronized (this) {
                paused = null;
                Thread.interrupted();
            }
        }
    }

    private void field(Node field, Node form, String name) throws Jump, ServiceException, CatchEvent {
        queuePrompts(field);
        ArrayList added = new ArrayList();
        try {
            for (int i = 0; i < field.kids.size(); i++) {
                if (isNode(field.kids.get(i), "grammar")) {
                    addGrammar((Node) field.kids.get(i), added);
                }
            }
            setTurnProperties();
            events.reset();
            checkStop();
            ctrl().waitForInput();
        } finally {
            for (int i = 0; i < added.size(); i += 2) {
                if (added.get(i) == services[TEL]) {
                    ((TelService) services[TEL]).removeGrammar((Grammar) added.get(i + 1));
                } else {
                    ((ASRService) services[ASR]).removeGrammar((Grammar) added.get(i + 1));
                }
            }
        }
        checkStop();
        Object value = null;
        Scriptable shadow = cx.newObject(scope);
        int id = 0;
        if (events.result instanceof GrammarEvent) {
            GrammarEvent ge = (GrammarEvent) events.result;
            id = ge.getId();
            if (id == 1) {
                value = ((ge.getSiScript() != null) && (ge.getSiScript()[0] != null)) ? eval(ge.getSiScript()[0]) : null;
                if ((value == null) || (value == Undefined.instance)) {
                    value = ge.getUtterance()[0];
                }
                ScriptableObject.putProperty(shadow, "utterance", ge.getUtterance()[0]);
                ScriptableObject.putProperty(shadow, "confidence", Double.valueOf(ge.getConfidence()[0]));
                ScriptableObject.putProperty(shadow, "inputmode", "voice");
                if (ge.getAudioURI() != null) {
                    recordings.add(ge.getAudioURI());
                    ScriptableObject.putProperty(shadow, "recording", ge.getAudioURI());
                    ScriptableObject.putProperty(shadow, "recordingsize", ge.getAudioSize());
                    ScriptableObject.putProperty(shadow, "recordingduration", ge.getAudioDuration());
                }
            }
        } else if (events.result instanceof DTMFEvent) {
            DTMFEvent de = (DTMFEvent) events.result;
            id = de.getId();
            if (id == 1) {
                value = (de.getSiScript() != null) ? eval(de.getSiScript()) : null;
                if ((value == null) || (value == Undefined.instance)) {
                    value = de.getDigits();
                }
                ScriptableObject.putProperty(shadow, "utterance", de.getDigits());
                ScriptableObject.putProperty(shadow, "inputmode", "dtmf");
            }
        } else {
            throw new CatchEvent("error.noresource", "no recognition result");
        }
        if (id == 1) {
            ScriptableObject.putProperty(scope, name, value);
            ScriptableObject.putProperty(scope, name + '$', shadow);
            execFilled(field);
        } else {
            // 2 nomatch, 3 noinput, 4 too much speech (taken as nomatch)
            handle((id == 3) ? "noinput" : "nomatch", field, form);
        }
    }

    private void record(Node rec, Node form, String name) throws Jump, ServiceException, CatchEvent {
        queuePrompts(rec);
        String recUri = "recording:" + name + '/' + (++recordCount);
        setTurnProperties();
        ctrl().setProperty("dtmfterm", (rec.attr("dtmfterm") == null) ? "true" : rec.attr("dtmfterm"));
        ((AudService) services[AUD]).record(recUri, rec.attr("type"), events, time(rec.attr("maxtime")),
            "true".equals(rec.attr("beep")), time(rec.attr("finalsilence")));
        events.reset();
        ctrl().waitForInput();
        checkStop();
        AudEvent ae = events.recorded;
        if (ae == null) {
            throw new CatchEvent("error.noresource", "no recording result");
        }
        if (ae.getId() == 7) {
            handle("noinput", rec, form);
            return;
        }
        recordings.add(ae.getURI());
        Scriptable shadow = cx.newObject(scope);
        ScriptableObject.putProperty(shadow, "duration", Long.valueOf(ae.getRecordInfo().getDuration()));
        ScriptableObject.putProperty(shadow, "size", Long.valueOf(ae.getRecordInfo().getSize()));
        ScriptableObject.putProperty(shadow, "maxtime", Boolean.valueOf(ae.getRecordInfo().isMaxtimeReached()));
        ScriptableObject.putProperty(shadow, "termchar",
            (events.result instanceof DTMFEvent) ? ((DTMFEvent) events.result).getDigits() : null);
        ScriptableObject.putProperty(scope, name, ae.getURI());
        ScriptableObject.putProperty(scope, name + '$', shadow);
        execFilled(rec);
    }

    private void transfer(Node xfer, String name) throws ServiceException, CatchEvent {
        ctrl().waitForOutput();
        try {
            ((TelService) services[TEL]).transfer(xfer.attr("dest"), 0, 0L, 0L, null, events);
        } catch (ServiceStateError sse) {
            throw new CatchEvent("error.unsupported.transfer", sse.getMessage());
        }
        ScriptableObject.putProperty(scope, name, "unknown");
    }

    private void execFilled(Node item) throws Jump, ServiceException, CatchEvent {
        Node filled = firstChild(item, "filled");
        if (filled != null) {
            exec(filled.kids);
        }
    }

    /**
     * Runs the nearest handler of the event (item, form, document); without one the item is
     * simply selected again, which replays its prompts.
     */
    private void handle(String event, Node item, Node form) throws Jump, ServiceException, CatchEvent {
        // A handler is found only as the first element literally named noinput or nomatch at each
        // level. VoiceXML 2.0 also matches catch elements by their event attribute and chooses
        // among handlers using their count and cond attributes.
        Node h = firstChild(item, event);
        if (h == null) {
            h = firstChild(form, event);
        }
        if (h == null) {
            h = firstChild(root, event);
        }
        if (h != null) {
            exec(h.kids);
        }
    }

    private void checkStop() throws Jump {
        if (hungUp || cancelled) {
            throw new Jump(STOP, null);
        }
    }

    // ---- executable content

    private void exec(List kids) throws Jump, ServiceException, CatchEvent {
        for (int i = 0; i < kids.size(); i++) {
            Object k = kids.get(i);
            if ((k instanceof String) || isNode(k, "audio") || isNode(k, "value")) {
                // text, audio and value outside a prompt: one implicit prompt of the run of them
                ArrayList run = new ArrayList();
                for (; (i < kids.size()) && ((kids.get(i) instanceof String) || isNode(kids.get(i), "audio")
                    || isNode(kids.get(i), "value")); i++) {
                    run.add(kids.get(i));
                }
                i--;
                prompt(run);
                continue;
            }
            // Only var, assign, prompt, log, if, goto, exit and disconnect are acted on here, and
            // any other element falls through with no effect. VoiceXML 2.0 also defines clear,
            // reprompt, throw, submit, return and script as executable content.
            Node n = (Node) k;
            if (n.name.equals("var")) {
                ScriptableObject.putProperty(scope, n.attr("name"),
                    (n.attr("expr") == null) ? Undefined.instance : eval(n.attr("expr")));
            } else if (n.name.equals("assign")) {
                eval(n.attr("name") + " = (" + n.attr("expr") + ')');
            } else if (n.name.equals("prompt")) {
                prompt(n);
            } else if (n.name.equals("log")) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < n.kids.size(); j++) {
                    Object t = n.kids.get(j);
                    sb.append(isNode(t, "value") ? Context.toString(eval(((Node) t).attr("expr"))) : String.valueOf(t));
                }
                SystemLogger.log(LOG_INFO, 10000, prefix() + ':' + sb.toString().trim());
            } else if (n.name.equals("if")) {
                boolean taking = cond(n.attr("cond"));
                boolean taken = taking;
                ArrayList branch = new ArrayList();
                for (int j = 0; j < n.kids.size(); j++) {
                    Object t = n.kids.get(j);
                    if (isNode(t, "elseif")) {
                        taking = !taken && cond(((Node) t).attr("cond"));
                        taken |= taking;
                    } else if (isNode(t, "else")) {
                        taking = !taken;
                        taken = true;
                    } else if (taking) {
                        branch.add(t);
                    }
                }
                exec(branch);
            } else if (n.name.equals("goto")) {
                String next = n.attr("next");
                // Only the text after '#' in next is kept and treated as a form id in this
                // document, and expr and nextitem are not read. In VoiceXML 2.0, a goto whose URI
                // names another document fetches that document.
                throw new Jump(GOTO, next.substring(next.indexOf('#') + 1));
            } else if (n.name.equals("exit")) {
                if (n.attr("expr") != null) {
                    session.setExitValue(Context.toString(eval(n.attr("expr"))));
                } else if (n.attr("namelist") != null) {
                    session.setExitValue(namelist(n.attr("namelist")));
                }
                throw new Jump(EXIT, null);
            } else if (n.name.equals("disconnect")) {
                ctrl().waitForOutput();
                ((TelService) services[TEL]).disconnect(namelist(n.attr("namelist")));
                throw new Jump(STOP, null);
            }
        }
    }

    private HashMap namelist(String names) {
        HashMap map = new HashMap();
        if (names != null) {
            String[] list = names.trim().split("\\s+");
            for (int i = 0; i < list.length; i++) {
                Object v = eval(list[i]);
                map.put(list[i], ((v == null) || (v == Undefined.instance)) ? null : Context.toString(v));
            }
        }
        return map;
    }

    // ---- output

    private void queuePrompts(Node item) throws ServiceException {
        for (int i = 0; i < item.kids.size(); i++) {
            if (isNode(item.kids.get(i), "prompt")) {
                prompt(item.kids.get(i));
            }
        }
    }

    /**
     * Queues a prompt element (or a list of prompt content): text and SSML through TTS, audio
     * files through the control service, recordings and saved utterances through the audio service.
     */
    private void prompt(Object p) throws ServiceException {
        List kids = isNode(p, "prompt") ? ((Node) p).kids : (List) p;
        String bargein = isNode(p, "prompt") ? ((Node) p).attr("bargein") : null;
        if (bargein == null) {
            bargein = (String) props.get("bargein");
        }
        String type = (String) props.get("bargeintype");
        if (type == null) {
            type = ctrl().getProperty("bargeintype");
        }
        short barge = "false".equals(bargein) ? (short) 0 : ("hotword".equals(type) ? (short) 1 : (short) 2);
        StringBuffer sb = new StringBuffer();
        render(kids, sb, hasMarkup(kids), barge);
        speak(sb, barge);
    }

    private void render(List kids, StringBuffer sb, boolean markup, short barge) throws ServiceException {
        for (int i = 0; i < kids.size(); i++) {
            Object k = kids.get(i);
            if (k instanceof String) {
                sb.append(markup ? escape((String) k) : (String) k);
            } else if (isNode(k, "value")) {
                String v = Context.toString(eval(((Node) k).attr("expr")));
                sb.append(markup ? escape(v) : v);
            } else if (isNode(k, "audio")) {
                Node a = (Node) k;
                String src = (a.attr("src") != null) ? a.attr("src") : Context.toString(eval(a.attr("expr")));
                speak(sb, barge);
                if (recordings.contains(src)) {
                    ((AudService) services[AUD]).play(src, events, barge);
                } else {
                    ctrl().asyncPlay(uri, src, events, null);
                }
            } else {
                Node n = (Node) k;
                sb.append('<').append(n.qname);
                for (int j = 0; j < n.attrs.getLength(); j++) {
                    sb.append(' ').append(n.attrs.getQName(j)).append("=\"").append(escape(n.attrs.getValue(j))).append('"');
                }
                if (n.name.equals("grammar") && (n.attr("xmlns") == null)) {
                    sb.append(" xmlns=\"http://www.w3.org/2001/06/grammar\"");
                }
                if (n.kids.isEmpty()) {
                    sb.append("/>");
                } else {
                    sb.append('>');
                    render(n.kids, sb, markup, barge);
                    sb.append("</").append(n.qname).append('>');
                }
            }
        }
    }

    private void speak(StringBuffer sb, short barge) {
        String text = sb.toString().replaceAll("\\s+", " ").trim();
        sb.setLength(0);
        if (text.length() > 0) {
            ((TTSService) services[TTS]).speak(text, events, barge);
        }
    }

    private static boolean hasMarkup(List kids) {
        for (int i = 0; i < kids.size(); i++) {
            Object k = kids.get(i);
            if ((k instanceof Node) && !isNode(k, "value") && !isNode(k, "audio")) {
                return true;
            }
        }
        return false;
    }

    private static String escape(String s) {
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
    }

    // ---- input

    private void addGrammar(Node g, ArrayList added) throws ServiceException {
        String src = g.attr("src");
        String data = null;
        if (src == null) {
            StringBuffer sb = new StringBuffer();
            ArrayList one = new ArrayList();
            one.add(g);
            render(one, sb, true, (short) 0);
            data = sb.toString();
        }
        String type = (g.attr("type") == null) ? "application/srgs+xml" : g.attr("type");
        if ("dtmf".equals(g.attr("mode"))) {
            Grammar gr = ((TelService) services[TEL]).addGrammar(uri, src, data, 1.0f, type, null, events, null);
            added.add(services[TEL]);
            added.add(gr);
        } else {
            Grammar gr = ((ASRService) services[ASR]).addGrammar(uri, src, data, 1.0f, type, null, events, null);
            added.add(services[ASR]);
            added.add(gr);
        }
    }

    /**
     * Passes the item's properties (document, form, item) for the next turn, times in ms.
     */
    private void setTurnProperties() throws ServiceException {
        HashMap p = new HashMap(props);
        if (!p.containsKey("inputmodes")) {
            p.put("inputmodes", "dtmf voice");
        }
        if (!p.containsKey("bargein")) {
            p.put("bargein", "true");
        }
        for (Iterator it = p.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            ctrl().setProperty((String) e.getKey(), ms((String) e.getValue()));
        }
    }

    private static void addProperties(Node n, HashMap p) {
        for (int i = 0; i < n.kids.size(); i++) {
            if (isNode(n.kids.get(i), "property")) {
                Node prop = (Node) n.kids.get(i);
                p.put(prop.attr("name"), prop.attr("value"));
            }
        }
    }

    /**
     * A time designation in ms digits: "5s" gives "5000", "300ms" gives "300"; anything else as is.
     */
    private static String ms(String v) {
        if ((v != null) && v.matches("\\d+(\\.\\d+)?m?s")) {
            double d = Double.parseDouble(v.substring(0, v.length() - (v.endsWith("ms") ? 2 : 1)));
            return String.valueOf((long) (v.endsWith("ms") ? d : d * 1000));
        }
        return v;
    }

    private static long time(String v) {
        return (v == null) ? -1L : Long.parseLong(ms(v));
    }

    // ---- helpers

    private CtrlService ctrl() {
        return (CtrlService) services[CTRL];
    }

    private Object eval(String expr) {
        return cx.evaluateString(scope, expr, uri, 1, null);
    }

    private boolean cond(String expr) {
        return Context.toBoolean(eval(expr));
    }

    private String prefix() {
        return (session.getName() != null) ? session.getName() : SystemLogger.getSessionName();
    }

    private Node form(String id) throws CatchEvent {
        for (int i = 0; i < root.kids.size(); i++) {
            if (isNode(root.kids.get(i), "form") && id.equals(((Node) root.kids.get(i)).attr("id"))) {
                return (Node) root.kids.get(i);
            }
        }
        throw new CatchEvent("error.badfetch", "no form " + id + " in " + uri);
    }

    private Node formOf(String item) throws CatchEvent {
        for (int i = 0; i < root.kids.size(); i++) {
            if (isNode(root.kids.get(i), "form")) {
                List items = ((Node) root.kids.get(i)).kids;
                for (int j = 0; j < items.size(); j++) {
                    if (isItem(items.get(j)) && item.equals(((Node) items.get(j)).attr("name"))) {
                        return (Node) root.kids.get(i);
                    }
                }
            }
        }
        throw new CatchEvent("error.semantic", "no form item " + item + " in " + uri);
    }

    private static Node firstChild(Node n, String name) {
        for (int i = 0; i < n.kids.size(); i++) {
            if (isNode(n.kids.get(i), name)) {
                return (Node) n.kids.get(i);
            }
        }
        return null;
    }

    private static boolean isNode(Object o, String name) {
        return (o instanceof Node) && ((Node) o).name.equals(name);
    }

    private static boolean isItem(Object o) {
        return isNode(o, "block") || isNode(o, "field") || isNode(o, "record") || isNode(o, "transfer");
    }

    private static CatchEvent toEvent(Throwable t) {
        String event = "error.noresource";
        if (t instanceof RhinoException) {
            event = "error.semantic";
        } else if (t instanceof ResourceException) {
            event = "error.badfetch";
        } else if (t instanceof GrammarException) {
            event = "error.semantic";
        } else if (t instanceof AudFormatException) {
            event = "error.unsupported.format";
        } else if (t instanceof UnsupportedLanguageError) {
            event = "error.unsupported.language";
        }
        return new CatchEvent(event, t.getMessage());
    }

    // ---- inner classes

    /**
     * A parsed element: its children are Nodes and Strings (text).
     */
    private static final class Node {
        String qname;
        String name;
        AttributesImpl attrs;
        ArrayList kids = new ArrayList();
        int line;
        int col;

        Node(String qname, Attributes attrs, int line, int col) {
            this.qname = qname;
            this.name = qname.substring(qname.indexOf(':') + 1);
            this.attrs = new AttributesImpl(attrs);
            this.line = line;
            this.col = col;
        }

        String attr(String name) {
            return attrs.getValue(name);
        }
    }

    /**
     * Builds the Node tree, each element with the line and column where its start tag ends.
     */
    private static final class Parser extends DefaultHandler {
        Node root;
        String encoding;
        private org.xml.sax.Locator locator;
        private ArrayList stack = new ArrayList();
        private StringBuffer text = new StringBuffer();

        public void setDocumentLocator(org.xml.sax.Locator l) {
            locator = l;
        }

        public void startElement(String ns, String local, String qname, Attributes attrs) {
            flush();
            if ((encoding == null) && (locator instanceof Locator2)) {
                encoding = ((Locator2) locator).getEncoding();
            }
            Node n = new Node(qname, attrs, locator.getLineNumber(), locator.getColumnNumber());
            if (stack.isEmpty()) {
                root = n;
            } else {
                ((Node) stack.get(stack.size() - 1)).kids.add(n);
            }
            stack.add(n);
        }

        public void endElement(String ns, String local, String qname) {
            flush();
            stack.remove(stack.size() - 1);
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        private void flush() {
            if ((text.length() > 0) && !stack.isEmpty()) {
                ((Node) stack.get(stack.size() - 1)).kids.add(text.toString());
            }
            text.setLength(0);
        }
    }

    /**
     * A transfer of control: goto another form, exit (queued prompts play), or stop at once.
     */
    private static final class Jump extends Exception {
        final int kind;
        final String target;

        Jump(int kind, String target) {
            this.kind = kind;
            this.target = target;
        }
    }

    /**
     * Receives every result, recording, hangup and prompt progress of this dialog.
     */
    private final class Events implements GrammarListener, DTMFListener, DisconnectListener, AudListener,
        TextListener, TransferListener {
        Object result;
        AudEvent recorded;

        void reset() {
            result = null;
            recorded = null;
        }

        public void speechInput(GrammarEvent ev) {
            result = ev;
        }

        public void dtmfInput(DTMFEvent ev) {
            result = ev;
        }

        public void disconnect(DisconnectEvent ev) {
            hungUp = true;
            wake();
        }

        public void audioEvent(AudEvent ev) {
            if (ev.getId() != 2) {
                recorded = ev;
            }
        }

        public void textPlayed(String marker, Long playPosition) {
            if (marker != null) {
                SystemLogger.log(LOG_TRACE, 10001, prefix() + ':' + marker + ' ' + playPosition);
            }
        }
    }

    /**
     * Stopped before a form item; eval and getPropertyNames work in the dialog scope from any
     * thread while the interpreter waits in the listener.
     */
    private final class Breakpoint extends BreakpointEv {
        Breakpoint(Node item) {
            super(debugSource, uri, new ExecutionLocator[] { new ExecutionLocator(uri, item.line, item.col) });
        }

        public String eval(String expr) {
            Context c = Context.enter();
            try {
                return Context.toString(c.evaluateString(scope, expr, "eval", 1, null));
            } catch (RhinoException re) {
                return re.getMessage();
            } finally {
                Context.exit();
            }
        }

        public String[] getPropertyNames(String expr) {
            Context c = Context.enter();
            try {
                Object o = ((expr == null) || (expr.trim().length() == 0)) ? scope
                    : c.evaluateString(scope, expr, "eval", 1, null);
                if (!(o instanceof Scriptable)) {
                    return null;
                }
                Object[] ids = ((Scriptable) o).getIds();
                String[] names = new String[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    names[i] = String.valueOf(ids[i]);
                }
                return names;
            } catch (RhinoException re) {
                return null;
            } finally {
                Context.exit();
            }
        }
    }
}
