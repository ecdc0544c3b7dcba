package com.kakao.ad.common.json

import java.util.Currency

/**
 * Payload model written by Gson under the field names below. The event code is transient, so it
 * appears only as the tracker's event_code.
 */
abstract class Event(@Transient val code: String)

class AppInstall : Event("app_install")

class AppLaunch : Event("app_launch")

class ViewContent : Event("view_content") {
    @JvmField var content_id: String? = null
}

class Search : Event("search") {
    @JvmField var search_string: String? = null
}

class ViewCart : Event("view_cart")

abstract class PurchaseEvent(code: String) : Event(code) {
    @JvmField var total_quantity: Int? = null
    @JvmField var total_price: Double? = null
    @JvmField var currency: Currency? = null
    @JvmField var products: List<Product>? = null
}

class Purchase : PurchaseEvent("purchase")

class InAppPurchase : PurchaseEvent("in_app_purchase")

class Product {
    @JvmField var name: String? = null
    @JvmField var price: Double = 0.0
    @JvmField var quantity: Int = 0
}

class Tracker {
    @JvmField var track_id: String? = null
    @JvmField var site: Site? = null
    @JvmField var sdk: Sdk? = null
    @JvmField var ad_id: String? = null
    @JvmField var device: Device? = null
    @JvmField var event_code: String? = null
    // Gson writes a field declared with a class type by its runtime class, so the event's own
    // fields are included.
    @JvmField var params: Event? = null
    @JvmField var page: Page? = null
}

class Site {
    @JvmField var identifier: String? = null
    @JvmField var app_version: String? = null
}

class Sdk {
    @JvmField var type: String? = null
    @JvmField var version: String? = null
}

class Device {
    @JvmField var dnt: String? = null
    @JvmField var carrier: String? = null
    @JvmField var network: String? = null
}

class Page {
    @JvmField var ref_url: String? = null
}
