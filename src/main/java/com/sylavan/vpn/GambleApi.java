/*
 * Declares the Retrofit interface to the backend. Each method maps to a form-encoded POST whose
 * annotated parameters become named form fields. The response is parsed into the type of the
 * trailing Callback and delivered to it asynchronously, which is why every method returns void.
 * Every request carries a deviceId field. Two paths have overloads that differ only by one extra
 * field.
 */
package com.sylavan.vpn;

import com.sylavan.vpn.model.AccountLimits;
import com.sylavan.vpn.model.AuthMeta;
import com.sylavan.vpn.model.CheckInStatus;
import com.sylavan.vpn.model.Product;
import com.sylavan.vpn.model.RegistrationMeta;
import com.sylavan.vpn.model.StatusMeta;
import com.sylavan.vpn.model.VpnConnection;
import com.sylavan.vpn.model.VpnServerList;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface GambleApi {

        @FormUrlEncoded
        @POST("/client/checkin")
        void checkIn(
                @Field("deviceId") String deviceId,
                @Field("version") String version,
                @Field("brand") String brand,
                @Field("method") String method,
                @Field("platform") String platform,
                @Field("osVersion") String osVersion,
                @Field("osLocale") String osLocale,
                Callback<CheckInStatus> callback);

        /**
         * The body is parsed as an array of Product, so the callback receives an array rather than
         * a wrapper object.
         */
        @FormUrlEncoded
        @POST("/products/list")
        void  readProductsList(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                Callback<Product[]> callback);

        /**
         * Sends the credentials as form fields in the request body alongside the device id.
         */
        @FormUrlEncoded
        @POST("/accounts/register")
        void registerAccount(
                @Field("email") String email,
                @Field("password") String password,
                @Field("deviceId") String deviceId,
                Callback<RegistrationMeta> callback);

        /**
         * Takes the same fields as registerAccount but is parsed into AuthMeta instead.
         */
        @FormUrlEncoded
        @POST("/accounts/login")
        void authUser(
                @Field("email") String email,
                @Field("password") String password,
                @Field("deviceId") String deviceId,
                Callback<AuthMeta> callback);

        @FormUrlEncoded
        @POST("/accounts/limits")
        void  readAccountLimits(
                @Field("deviceId") String deviceId,
                Callback<AccountLimits> callback);

        /**
         * Reuses the Product model, so orders arrive in the same shape as the product list.
         */
        @FormUrlEncoded
        @POST("/accounts/orders")
        void  readAccountOrders(
                @Field("deviceId") String deviceId,
                Callback<Product[]> callback);

        /**
         * Both overloads post to the same path. This one sends no vpnSrvId field at all.
         */
        @FormUrlEncoded
        @POST("/server/connect")
        void  startVpnConnection(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                Callback<VpnConnection> callback);

        /**
         * Identical to the overload above except for the added vpnSrvId field.
         */
        @FormUrlEncoded
        @POST("/server/connect")
        void  startVpnConnection(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                @Field("vpnSrvId") String vpnSrvId,
                Callback<VpnConnection> callback);

        @FormUrlEncoded
        @POST("/servers/list")
        void  readServersList(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                Callback<VpnServerList[]> callback);

        /**
         * Identifies the account by email alone, and only a StatusMeta comes back.
         */
        @FormUrlEncoded
        @POST("/accounts/reset")
        void resetPassword(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                @Field("email") String email,
                Callback<StatusMeta> callback);

        @FormUrlEncoded
        @POST("/accounts/autologined")
        void  notifyAutoLoggedIn(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                @Field("brand") String brand,
                Callback<StatusMeta> callback);

        /**
         * Same path as the overload below. This one adds an address field, and the other leaves it
         * out of the form body.
         */
        @FormUrlEncoded
        @POST("/support")
        void  submitSupportMessage(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                @Field("brand") String brand,
                @Field("message") String message,
                @Field("address") String address,
                Callback<StatusMeta> callback);

        @FormUrlEncoded
        @POST("/support")
        void  submitSupportMessage(
                @Field("deviceId") String deviceId,
                @Field("platform") String platform,
                @Field("brand") String brand,
                @Field("message") String message,
                Callback<StatusMeta> callback);
}
