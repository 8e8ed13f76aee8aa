package com.sankuai.data.request;

import lombok.Data;

/*
 * Stand-in for the print protocol data class of the same name (com.sankuai.data), which no
 * registry serves. It travels as JSON between the print library and the print server.
 */
@Data
public class RequestQueryPrintjobStatusTO {
    private String jobId;
}
