// Stand-in for a class of the consent library (com.lordavia.userdatacollection), which cannot be
// had here. Its name is kept as the app's code writes it: a one-method consumer of a value.
package a.a.e;

public interface g<T> {
    void a(T t) throws Exception;
}
