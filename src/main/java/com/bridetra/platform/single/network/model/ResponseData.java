package com.bridetra.platform.single.network.model;

/** An answer of the platform server. */
public class ResponseData {
}
