// Stand-in of the host platform: the server clock a filter builder may use; nothing here reads it.
package kd.bos.service;

public class TimeService {
}
