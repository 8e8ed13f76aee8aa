package com.dianping.codelog;

public final class R {
}
