/*
 * Keeps one Retrofit client per base URL and hands out API implementations built from it.
 * shared(url) looks up a static map under the class lock and builds a manager on first use.
 * Building one sets up a Jackson mapper that ignores unknown JSON fields and reads empty strings
 * as null, then wraps it in Retrofit's converter. getAPI turns a service interface into calls
 * against that URL.
 */
package com.nortalor.http;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class HttpManager {
    private static Map<String, HttpManager> map = new HashMap<>();
    private Retrofit retrofit;

    private HttpManager() {
    }

    private HttpManager(String url) {
        initConfig(url);
    }

    private void initConfig(String url) {
        ObjectMapper objectMapper = new ObjectMapper();
        /**
         * 设置与json字符串中不匹配的字段则不抛出异常
         */
        objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        /**
         * 当key对应value为“”空值时,把该字段得值设为null；
         否则不可以转json
         */
        objectMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);

        // Retrofit's builder throws if the base URL path does not end with "/", so a bad URL fails
        // here on first use.
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .build();
    }

    /**
     * 每个url对应一个实例
     */
    public static synchronized HttpManager shared(String url) {
        if (map.get(url) == null) {
            HttpManager httpManager = new HttpManager(url);
            map.put(url, httpManager);
        }
        return map.get(url);
    }

    public <T> T getAPI(Class<T> cls) {
        // Builds a new proxy on each call; cls must be an interface.
        return retrofit.create(cls);
    }

}
