package com.sankuai.erp.print.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.sankuai.data.SocketMessage;
import com.sankuai.data.request.RequestAddJobTO;
import com.sankuai.data.request.RequestQueryPrintjobStatusTO;
import com.sankuai.data.response.ResponsePrintJobStatusTO;
import com.sankuai.erp.print.schedule.PrintJobStatus;
import com.sankuai.erp.print.support.socket.SocketActionEnum;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the print server device that SocketAgentPrinter reaches by socket.io on port 9103.
 * It "prints" an added job by logging it, pushes PRINTJOB_STATUS_CHANGE with DONE for it, and
 * answers QUERY_PRINTJOB_STATUS on the request's uuid event (JOB_NOT_EXISTS for unknown jobs).
 * A job named in unfinishedJobIds stays SUBMIT_ING, as on a printer still printing it.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.sankuai.erp.print.server.PrintServer
 */
public class PrintServer {

    private final Gson mGson = new Gson();
    private final SocketIOServer mServer;
    private final Map<String, Integer> mStatuses = new ConcurrentHashMap<>();
    /** Ids of the jobs printed, in order, one entry per ADD_PRINT_JOB. */
    public final List<String> printedJobIds = new CopyOnWriteArrayList<>();
    /** When false, no status is pushed and clients learn it only by querying. */
    public volatile boolean pushStatus = true;
    /** Ids of the jobs that never finish: no push, and queries answer SUBMIT_ING. */
    public final Set<String> unfinishedJobIds = ConcurrentHashMap.newKeySet();

    public PrintServer(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        mServer = new SocketIOServer(config);
        mServer.addEventListener("message", String.class, (client, data, ack) -> onMessage(client, data));
    }

    public void start() {
        try {
            mServer.start();
        } catch (RuntimeException e) {
            mServer.stop();
            throw e;
        }
    }

    public void stop() {
        mServer.stop();
    }

    private void onMessage(SocketIOClient client, String data) {
        SocketMessage message = mGson.fromJson(data, SocketMessage.class);
        if (message.getAction() == SocketActionEnum.ADD_PRINT_JOB.getAction()) {
            RequestAddJobTO job = mGson.fromJson(message.getContent(), RequestAddJobTO.class);
            System.out.println("PrintServer: printing job " + job.getJobId() + " for " + job.getPuid()
                    + ": " + job.getTemplate());
            printedJobIds.add(job.getJobId());
            boolean unfinished = unfinishedJobIds.contains(job.getJobId());
            mStatuses.put(job.getJobId(), (unfinished ? PrintJobStatus.SUBMIT_ING : PrintJobStatus.DONE).getCode());
            if (pushStatus && !unfinished) {
                client.sendEvent("message", reply(SocketActionEnum.PRINTJOB_STATUS_CHANGE, job.getJobId()));
            }
        } else if (message.getAction() == SocketActionEnum.QUERY_PRINTJOB_STATUS.getAction()) {
            RequestQueryPrintjobStatusTO query = mGson.fromJson(message.getContent(), RequestQueryPrintjobStatusTO.class);
            client.sendEvent(message.getUuid(), reply(SocketActionEnum.QUERY_PRINTJOB_STATUS, query.getJobId()));
        }
    }

    private String reply(SocketActionEnum action, String jobId) {
        ResponsePrintJobStatusTO status = new ResponsePrintJobStatusTO();
        status.setJobId(jobId);
        status.setStatus(mStatuses.getOrDefault(jobId, PrintJobStatus.JOB_NOT_EXISTS.getCode()));
        status.setSuccess(status.getStatus() == PrintJobStatus.DONE.getCode());
        SocketMessage message = new SocketMessage();
        message.setAction(action.getAction());
        message.setContent(mGson.toJson(status));
        return mGson.toJson(message);
    }

    public static void main(String[] args) {
        new PrintServer("127.0.0.1", 9103).start();
        System.out.println("PrintServer: listening on 127.0.0.1:9103");
    }
}
