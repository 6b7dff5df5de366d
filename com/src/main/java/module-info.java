/**
 * Declares the module's dependencies, among them Gson, the Paho MQTT client, OSGi and the sysctl
 * library. It exports the bridge package so that its public types, such as the message classes,
 * are reachable from other modules.
 */
module com.renrofen.tan.jshack {
    requires com.google.common;
    requires com.google.gson;
    requires com.zenmerel.newton.embedded.sysctl;
    requires org.apache.commons.lang3;
    requires org.eclipse.paho.client.mqttv3;
    requires org.slf4j;
    requires osgi.cmpn;
    requires osgi.core;
    requires streamsupport;
    requires jdk.unsupported;

    requires com.renrofen.tan.common;
    requires com.renrofen.tan.context;
    requires com.renrofen.tan.context.impl;

    exports com.renrofen.tan.jshack.bridge;
    exports com.zenmerel.newton.embedded.jshack;
    exports com.zenmerel.newton.embedded.jshack.io;
    exports com.zenmerel.newton.embedded.jshack.iomqtt;
    exports com.zenmerel.newton.embedded.jshack.utility;
}
