/*
 * Declares an empty package-private interface with no methods.
 */
package com.pelbetix.services;

interface CommandScheduler {

}
