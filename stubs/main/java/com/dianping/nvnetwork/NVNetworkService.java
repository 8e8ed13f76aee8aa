// Stand-in for the NV network service interface of com.dianping.nvnetwork (the maker's transport,
// served by no registry): only the members that com.sankuai.ijetty.shark calls.
package com.dianping.nvnetwork;

public interface NVNetworkService {

    /**
     * Sends the request and waits for its answer. NVDefaultNetworkService never throws: a failure
     * comes back as a Response whose isSuccess() is false and whose error() tells what failed.
     */
    Response execSync(Request request);

    /**
     * Cancels the exchange of a request that execSync is running.
     */
    void abort(Request request);
}
