/*
 * Builds the request objects that SocketAgentPrinter serializes to JSON, for adding a print job
 * and for querying its status.
 */
package com.sankuai.erp.print.support.socket;

import com.sankuai.data.request.RequestAddJobTO;
import com.sankuai.data.request.RequestQueryPrintjobStatusTO;
import com.sankuai.erp.print.bean.PrintJobBean;

public class RequestBeanGenerator {
    /**
     * Copies fields one to one, except that the bean's data becomes the template, its raw data the
     * print data and its package name the source. A null bean throws NullPointerException.
     */
    public static RequestAddJobTO generateAddJobTO(int jobType, PrintJobBean printJobBean) {
        RequestAddJobTO requestAddJobTO = new RequestAddJobTO();
        requestAddJobTO.setJobType(jobType);
        requestAddJobTO.setPuid(printJobBean.getPuid());
        requestAddJobTO.setTemplate(printJobBean.getData());
        requestAddJobTO.setJobId(printJobBean.getJobId());
        requestAddJobTO.setBizz(printJobBean.isBizz());
        requestAddJobTO.setSource(printJobBean.getPackageName());
        requestAddJobTO.setPrintData(printJobBean.getRawData());
        requestAddJobTO.setWidth(printJobBean.getWidth());
        return requestAddJobTO;
    }

    public static RequestQueryPrintjobStatusTO generateQueryPrintjobStatusTO(String jobId) {
        RequestQueryPrintjobStatusTO requestQueryPrintjobStatusTO = new RequestQueryPrintjobStatusTO();
        requestQueryPrintjobStatusTO.setJobId(jobId);
        return requestQueryPrintjobStatusTO;
    }
}
