/*
 * Stand-in for the integration platform that loads this adapter, doing the host's part and no
 * more: it sets the connection and login managers' @ConnectionInputProperty fields from a
 * settings file, calls @Initialize and, where login settings are given, @Login, then invokes one
 * @Service of the adapter by name and prints its @ServiceReturnElement name and the value returned.
 *
 * Usage: AdapterRunner <settings file> <service name> [name=value ...]
 */
package host;

import com.wellato.adapter.annotations.connection.ConnectionInputProperty;
import com.wellato.adapter.annotations.connection.Initialize;
import com.wellato.adapter.annotations.login.Login;
import com.wellato.adapter.annotations.service.Service;
import com.wellato.adapter.annotations.service.ServiceElement;
import com.wellato.adapter.annotations.service.ServiceReturnElement;
import com.wellato.adapter.exception.DataAdapterException;
import com.wellato.adapter.model.Context;
import com.wellato.adapter.redhatpam.AnnotatedRedHatPAMAdapter;
import com.wellato.adapter.redhatpam.connection.RedHatPAMConnectionManager;
import com.wellato.adapter.redhatpam.connection.RedHatPAMLoginManager;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class AdapterRunner {

    private AdapterRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: AdapterRunner <settings file> <service name> [name=value ...]");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            settings.load(reader);
        }
        Map<String, String> inputs = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            inputs.put(args[i].substring(0, Math.max(equals, 0)), args[i].substring(equals + 1));
        }
        Method service = null;
        for (Method method : AnnotatedRedHatPAMAdapter.class.getMethods()) {
            if (method.isAnnotationPresent(Service.class) && method.getAnnotation(Service.class).name().equals(args[1])) {
                service = method;
            }
        }
        if (service == null) {
            System.err.println("No service named " + args[1]);
            System.exit(2);
        }

        RedHatPAMConnectionManager connectionManager = new RedHatPAMConnectionManager();
        RedHatPAMLoginManager loginManager = new RedHatPAMLoginManager();
        configure(connectionManager, settings);
        boolean loginSettingsGiven = configure(loginManager, settings);
        Map<Class<?>, Object> resources = new HashMap<>();
        resources.put(RedHatPAMConnectionManager.class, connectionManager);
        resources.put(RedHatPAMLoginManager.class, loginManager);
        try {
            callAnnotated(connectionManager, Initialize.class, resources);
            if (loginSettingsGiven) {
                callAnnotated(loginManager, Login.class, resources);
            }
            Object result = service.invoke(new AnnotatedRedHatPAMAdapter(), arguments(service, resources, inputs));
            System.out.println(service.getAnnotation(ServiceReturnElement.class).name() + ": " + result);
        } catch (InvocationTargetException e) {
            if (!(e.getCause() instanceof DataAdapterException)) {
                throw e;
            }
            DataAdapterException error = (DataAdapterException) e.getCause();
            System.err.println("Adapter error: " + error.getMessage() + " (HTTP status " + error.getHttpStatusCode() + ")");
            System.exit(1);
        }
    }

    /** Sets each @ConnectionInputProperty field named in the settings; tells whether any was. */
    private static boolean configure(Object manager, Properties settings) throws IllegalAccessException {
        boolean any = false;
        for (Field field : manager.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(ConnectionInputProperty.class) && settings.containsKey(field.getName())) {
                field.setAccessible(true);
                field.set(manager, settings.getProperty(field.getName()));
                any = true;
            }
        }
        return any;
    }

    private static void callAnnotated(Object manager, Class<? extends Annotation> annotation, Map<Class<?>, Object> resources)
            throws ReflectiveOperationException {
        for (Method method : manager.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation)) {
                method.invoke(manager, arguments(method, resources, new HashMap<>()));
            }
        }
    }

    /** Each parameter by its type (a new Context, a manager) or by its @ServiceElement name. */
    private static Object[] arguments(Method method, Map<Class<?>, Object> resources, Map<String, String> inputs) {
        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Class<?> type = parameters[i].getType();
            ServiceElement element = parameters[i].getAnnotation(ServiceElement.class);
            if (type == Context.class) {
                values[i] = new Context();
            } else if (resources.containsKey(type)) {
                values[i] = resources.get(type);
            } else if (element != null) {
                values[i] = inputs.get(element.name());
            }
        }
        return values;
    }
}
