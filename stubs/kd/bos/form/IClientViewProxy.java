// Stand-in of the host platform: the channel to the client side of a form; a call to a control's
// client method goes to that control (a spread control applies it to its workbook).
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String method, Object[] args);
}
