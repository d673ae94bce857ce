// Stand-in of the host platform: the user service a filter builder may use; nothing here reads it.
package kd.bos.servicehelper.user;

public class UserService {
}
