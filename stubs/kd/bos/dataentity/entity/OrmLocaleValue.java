// Stand-in of the host platform: the value of a multi-language text field, in the current language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
