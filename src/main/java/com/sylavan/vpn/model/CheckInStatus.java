package com.sylavan.vpn.model;

/**
 * Check-in answer; no field of it is read.
 */
public class CheckInStatus {
}
