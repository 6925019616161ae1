// Stands in for an obfuscated HTTP helper library (xUtils 2 RequestCallBack) that no registry serves. Called members only.
package c.f.a.f.h;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/**
 * Callbacks of an asynchronous request, on the main thread: {@link #d} start, {@link #c}
 * progress, {@link #e} success, {@link #b} failure.
 */
public abstract class b_2<T> {
    public abstract void b(HttpException error, String message);

    public abstract void c(long loaded, long total, boolean uploading);

    public abstract void d();

    public abstract void e(ResponseInfo<T> response);
}
