package com.sankuai.data.request;

import lombok.Data;

/*
 * Stand-in for the print protocol data class of the same name (com.sankuai.data), which no
 * registry serves. It travels as JSON between the print library and the print server.
 */
@Data
public class RequestAddJobTO {
    private int jobType;
    private String puid;
    private String template;
    private String jobId;
    private boolean bizz;
    private String source;
    private byte[] printData;
    private int width;
}
