/*
 * OkGo callback that parses a response body into T with Gson. It uses the Type or Class passed to
 * the constructor when one is given, and otherwise the type argument named by the subclass.
 */
package cool.pang.running_router.net;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.request.base.Request;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * gson调用
 */
public abstract class JsonCallback<T> extends AbsCallback<T> {

    private Type dataType;
    private Class<T> dataClass;

    public JsonCallback() {
    }

    public JsonCallback(Type dataType) {
        this.dataType = dataType;
    }

    public JsonCallback(Class<T> dataClass) {
        this.dataClass = dataClass;
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        super.onStart(request);
    }

    @Override
    public T convertResponse(Response response) throws Throwable {
        if (dataType == null && dataClass == null) {
            // Works only for a subclass that names T, such as an anonymous new
            // JsonCallback<Foo>(){}; otherwise the superclass is not a ParameterizedType and the
            // cast throws. The result is kept in dataType for later responses.
            Type genType = getClass().getGenericSuperclass();
            dataType = ((ParameterizedType) genType).getActualTypeArguments()[0];
        }
        T t = null;
        ResponseBody body = response.body();
        // A response without a body yields null rather than an error.
        if (body == null) return null;
        Gson gson = new Gson();
        JsonReader jsonReader = new JsonReader(body.charStream());
        if (dataType != null) t = gson.fromJson(jsonReader, dataType);
        if (dataClass != null) t = gson.fromJson(jsonReader, dataClass);
        return t;
    }

}
