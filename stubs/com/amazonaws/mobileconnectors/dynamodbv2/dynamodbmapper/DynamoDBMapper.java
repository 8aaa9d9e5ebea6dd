// Stand-in for the AWS DynamoDB mapper: keeps one process-wide in-memory table per @DynamoDBTable name.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The real mapper is built with a DynamoDB client and talks to the service, while this one takes
 * no client: every instance reads and writes the same static tables, so items saved through one
 * mapper are seen by all of them.
 */
public class DynamoDBMapper {

    /** Table name -> hash key value -> range key value (or "" without one) -> item attributes. */
    private static final Map<String, Map<Object, TreeMap<Object, Map<String, Object>>>> TABLES = new HashMap<>();

    private static final Pattern CONDITION = Pattern.compile("\\s*([#:]?\\w+)\\s*(<>|<=|>=|=|<|>)\\s*([#:]?\\w+)\\s*");

    /** Stores a copy of the object's attributes, replacing the item with the same keys. */
    public void save(Object object) {
        Model model = Model.of(object.getClass());
        Map<String, Object> item = new HashMap<>();
        for (Map.Entry<String, Method> getter : model.getters.entrySet()) {
            Object value = invoke(getter.getValue(), object);
            // Null attributes are left out of the item, as DynamoDB stores no nulls.
            if (value != null) {
                item.put(getter.getKey(), value);
            }
        }
        Object hash = item.get(model.hashKey);
        Object range = model.rangeKey == null ? "" : item.get(model.rangeKey);
        if (hash == null || range == null) {
            throw new AmazonClientException("Null key for item of " + model.tableName);
        }
        synchronized (TABLES) {
            TABLES.computeIfAbsent(model.tableName, t -> new HashMap<>())
                    .computeIfAbsent(hash, h -> new TreeMap<>(DynamoDBMapper::compareKeys))
                    .put(range, item);
        }
    }

    /** Returns new objects for the items under the hash key of the expression that pass its filter. */
    public <T> PaginatedQueryList<T> query(Class<T> clazz, DynamoDBQueryExpression<T> expression) {
        Model model = Model.of(clazz);
        Object hash = invoke(model.getters.get(model.hashKey), expression.getHashKeyValues());
        if (hash == null) {
            throw new AmazonClientException("Null hash key in query on " + model.tableName);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        synchronized (TABLES) {
            Map<Object, TreeMap<Object, Map<String, Object>>> table = TABLES.get(model.tableName);
            if (table != null && table.get(hash) != null) {
                found.addAll(table.get(hash).values());
            }
        }
        List<T> result = new ArrayList<>();
        for (Map<String, Object> item : found) {
            if (matches(item, expression)) {
                result.add(toObject(clazz, model, item));
            }
        }
        return new PaginatedQueryList<>(result);
    }

    /** Evaluates a filter of comparisons joined by AND, such as "#date <= :val1 AND done = :v". */
    private static boolean matches(Map<String, Object> item, DynamoDBQueryExpression<?> expression) {
        String filter = expression.getFilterExpression();
        if (filter == null) {
            return true;
        }
        // Only plain comparisons joined by AND are understood; OR, NOT, parentheses, BETWEEN, IN
        // and functions such as begins_with, all valid in DynamoDB, fail the pattern below and
        // make this throw.
        for (String condition : filter.split("(?i)\\s+AND\\s+")) {
            Matcher m = CONDITION.matcher(condition);
            if (!m.matches()) {
                throw new AmazonClientException("Unsupported filter expression: " + filter);
            }
            Object left = operand(m.group(1), item, expression);
            Object right = operand(m.group(3), item, expression);
            // A comparison with a missing attribute, or between a number and a text, is false.
            if (left == null || right == null || left.getClass() != right.getClass()) {
                return false;
            }
            @SuppressWarnings({"unchecked", "rawtypes"})
            int c = ((Comparable) left).compareTo(right);
            boolean ok;
            switch (m.group(2)) {
                case "=": ok = c == 0; break;
                case "<>": ok = c != 0; break;
                case "<": ok = c < 0; break;
                case "<=": ok = c <= 0; break;
                case ">": ok = c > 0; break;
                default: ok = c >= 0; break;
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Resolves a placeholder or attribute name to a BigDecimal for numbers (and booleans as 1/0) or a String. */
    private static Object operand(String token, Map<String, Object> item, DynamoDBQueryExpression<?> expression) {
        if (token.startsWith(":")) {
            AttributeValue value = expression.getExpressionAttributeValues() == null ? null
                    : expression.getExpressionAttributeValues().get(token);
            if (value == null) {
                throw new AmazonClientException("No value for " + token);
            }
            // Each placeholder is read as a number through getN, whereas DynamoDB also compares
            // string values; a value without a number leaves getN null and makes the BigDecimal
            // constructor throw.
            return new BigDecimal(value.getN());
        }
        String name = token;
        if (token.startsWith("#")) {
            name = expression.getExpressionAttributeNames() == null ? null
                    : expression.getExpressionAttributeNames().get(token);
            if (name == null) {
                throw new AmazonClientException("No attribute name for " + token);
            }
        }
        Object value = item.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static int compareKeys(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    private static <T> T toObject(Class<T> clazz, Model model, Map<String, Object> item) {
        try {
            T object = clazz.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> attribute : item.entrySet()) {
                Method setter = model.setters.get(attribute.getKey());
                if (setter != null) {
                    setter.invoke(object, attribute.getValue());
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new AmazonClientException("Cannot build " + clazz.getName(), e);
        }
    }

    private static Object invoke(Method getter, Object object) {
        try {
            return getter.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new AmazonClientException("Cannot read " + getter.getName(), e);
        }
    }

    /** Table name, keys and attribute accessors read from a model's annotations. */
    private static class Model {
        private static final Map<Class<?>, Model> CACHE = new HashMap<>();

        String tableName;
        String hashKey;
        String rangeKey;
        final Map<String, Method> getters = new HashMap<>();
        final Map<String, Method> setters = new HashMap<>();

        static synchronized Model of(Class<?> clazz) {
            Model model = CACHE.get(clazz);
            if (model == null) {
                model = new Model(clazz);
                CACHE.put(clazz, model);
            }
            return model;
        }

        private Model(Class<?> clazz) {
            // A Realm proxy subclasses the model, so the annotations are looked up on the class that holds the table.
            Class<?> modelClass = clazz;
            while (modelClass != null && !modelClass.isAnnotationPresent(DynamoDBTable.class)) {
                modelClass = modelClass.getSuperclass();
            }
            if (modelClass == null) {
                throw new AmazonClientException(clazz.getName() + " has no @DynamoDBTable");
            }
            tableName = modelClass.getAnnotation(DynamoDBTable.class).tableName();
            for (Method method : modelClass.getMethods()) {
                String name = attributeName(method);
                // Only annotated getters become attributes here, while the real mapper also maps
                // unannotated getter and setter pairs by default, so such properties are neither
                // saved nor set on loaded objects.
                if (name == null || method.getParameterCount() != 0 || method.isAnnotationPresent(DynamoDBIgnore.class)) {
                    continue;
                }
                getters.put(name, method);
                if (method.isAnnotationPresent(DynamoDBHashKey.class)) {
                    hashKey = name;
                }
                if (method.isAnnotationPresent(DynamoDBRangeKey.class)) {
                    rangeKey = name;
                }
                String property = method.getName().replaceFirst("^(get|is)", "");
                try {
                    setters.put(name, modelClass.getMethod("set" + property, method.getReturnType()));
                } catch (NoSuchMethodException e) {
                    // Read-only attribute: saved, but not set on loaded objects.
                }
            }
            if (hashKey == null) {
                throw new AmazonClientException(clazz.getName() + " has no @DynamoDBHashKey");
            }
        }

        private static String attributeName(Method method) {
            if (method.isAnnotationPresent(DynamoDBHashKey.class)) {
                return method.getAnnotation(DynamoDBHashKey.class).attributeName();
            }
            if (method.isAnnotationPresent(DynamoDBRangeKey.class)) {
                return method.getAnnotation(DynamoDBRangeKey.class).attributeName();
            }
            if (method.isAnnotationPresent(DynamoDBIndexHashKey.class)) {
                return method.getAnnotation(DynamoDBIndexHashKey.class).attributeName();
            }
            if (method.isAnnotationPresent(DynamoDBAttribute.class)) {
                return method.getAnnotation(DynamoDBAttribute.class).attributeName();
            }
            return null;
        }
    }
}
