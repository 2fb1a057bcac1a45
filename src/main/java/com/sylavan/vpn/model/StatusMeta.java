package com.sylavan.vpn.model;

/**
 * Answer to reset, auto-login notice and support requests; no field of it is read.
 */
public class StatusMeta {
}
