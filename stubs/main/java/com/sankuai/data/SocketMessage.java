package com.sankuai.data;

import lombok.Data;

/*
 * Stand-in for the print protocol data class of the same name (com.sankuai.data), which no
 * registry serves. It travels as JSON between the print library and the print server.
 */
@Data
public class SocketMessage {
    private int action;
    private String content;
    private String uuid;
    private String sdkVersion;
}
