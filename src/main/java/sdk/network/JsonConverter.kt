/*
 * Converts between objects and org.json values by reflection. Writing goes through
 * toJsonCompatible, which maps nulls, scalars, enums, collections, arrays and maps to JSON values
 * and treats any other object as a bag of its instance fields; toJsonString then renders that
 * result as text. Reading starts at fromJson or fromJsonObject, which build a target with
 * createInstance and fill each matching field through convertFieldValue and convertToType,
 * recursing into nested objects. getSerializableFields decides which fields take part on both
 * sides, and createPlaceholder supplies zero-like values for constructor arguments and primitive
 * targets.
 */
package sdk.network

import java.io.ObjectStreamClass
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType

import org.json.JSONArray
import org.json.JSONObject

internal abstract class JsonConverter {
    companion object {
        /**
         * Strings go through JSONObject.quote, so a bare string becomes a quoted, escaped JSON
         * literal; numbers, booleans and JSONObject.NULL use their own toString, e.g. 3 gives 3
         * and null gives null.
         */
        fun toJsonString(obj: Any?): String {
            return when (val compatible = toJsonCompatible(obj)) {
                is JSONObject -> compatible.toString()
                is JSONArray -> compatible.toString()
                is String -> JSONObject.quote(compatible)
                else -> compatible.toString()
            }
        }

        /**
         * Returns only values that JSONObject and JSONArray accept, checking scalars first, then
         * containers, then plain objects, and converting every element recursively.
         */
        fun toJsonCompatible(obj: Any?): Any {
            if (obj == null) return JSONObject.NULL
            // If it's a primitive or string, return it as is
            if (obj is String || obj is Number || obj is Boolean) return obj
            // An enum is written as its name and a Char as a one-character string, e.g. 'x' gives
            // "x", which is the form convertToType reads back.
            if (obj is Enum<*>) return obj.name
            if (obj is Char) return obj.toString()
            // If it's a collection or array, convert to JSONArray
            if (obj is Collection<*>) {
                val jsonArray = JSONArray()
                for (item in obj) jsonArray.put(toJsonCompatible(item))
                return jsonArray
            }
            // Arrays of objects and of primitives alike, such as IntArray.
            if (obj.javaClass.isArray) {
                val jsonArray = JSONArray()
                // java.lang.reflect.Array reads each element boxed, so an IntArray of 1 and 2
                // yields the JSONArray [1,2].
                for (i in 0 until java.lang.reflect.Array.getLength(obj)) jsonArray.put(toJsonCompatible(java.lang.reflect.Array.get(obj, i)))
                return jsonArray
            }
            if (obj is Map<*, *>) {
                val jsonObject = JSONObject()
                // Keys are turned into text with toString, so key 7 becomes "7" and a null key
                // becomes "null"; two keys with the same text keep the later value.
                for ((k, v) in obj) jsonObject.put(k.toString(), toJsonCompatible(v))
                return jsonObject
            }
            // Otherwise treat as POJO and serialize fields recursively
            val jsonObject = JSONObject()
            // Includes fields inherited from superclasses, not just those declared on the object's
            // own class.
            val fields = obj.javaClass.getSerializableFields()

            for (field in fields) {
                // Accessibility is forced so private fields can be read; a field that still throws
                // on read is skipped and the rest are still written.
                field.isAccessible = true
                try {
                    val valueCompatible = field.get(obj)
                    // Null fields are left out rather than written as null, so on reading the key
                    // is absent and the field keeps what createInstance gave it.
                    if (valueCompatible != null) {
                        jsonObject.put(field.name, toJsonCompatible(valueCompatible))
                    }
                } catch (_: Exception) {}
            }
            return jsonObject
        }

        /**
         * Yields a zero-like value for a type, used as constructor arguments in createInstance and
         * as the value for JSON null on primitive targets. Primitives listed below get zero or
         * false, common container and text types get null, and any other class gets a fresh
         * instance or null.
         */
        fun createPlaceholder(c: Class<*>): Any? {
            return if (c.isPrimitive) {
                when (c) {
                    Int::class.javaPrimitiveType -> 0
                    Long::class.javaPrimitiveType -> 0L
                    Boolean::class.javaPrimitiveType -> false
                    Double::class.javaPrimitiveType -> 0.0
                    Float::class.javaPrimitiveType -> 0f
                    else -> null
                }
            } else if (c == String::class.java || c.isEnum || c.isArray || 
                      Collection::class.java.isAssignableFrom(c) || Map::class.java.isAssignableFrom(c)) {
                // For common types, use null as placeholder.
                null
            } else {
                try {
                    // Try to create a minimal object if possible (e.g. has no-arg constructor)
                    val ctor = c.getDeclaredConstructor()
                    ctor.isAccessible = true
                    ctor.newInstance()
                } catch (_: Exception) {
                    // Use trickier ways to bypass constructor if no-arg is not available
                    try {
                        // The id of Object's constructor is fetched and handed to newInstance
                        // together with c, so no constructor declared by c runs. Both are
                        // non-public methods looked up by name; if the platform lacks them the
                        // lookup throws and the result is null.
                        val getIdMtd = ObjectStreamClass::class.java.getDeclaredMethod("getConstructorId", Class::class.java)
                        getIdMtd.isAccessible = true
                        val constructorId = getIdMtd.invoke(null, Any::class.java) as Long
                        val newInstanceMtd = ObjectStreamClass::class.java.getDeclaredMethod("newInstance", Class::class.java, Long::class.javaPrimitiveType)
                        newInstanceMtd.isAccessible = true
                        newInstanceMtd.invoke(null, c, constructorId)
                    } catch (_: Exception) {
                        null
                    }
                }
            }
        }

        /**
         * Only a top-level JSON object is accepted: text starting with '[' after trimming is
         * rejected before parsing, and other malformed text fails inside the JSONObject
         * constructor.
         */
        fun fromJson(json: String, clazz: Class<*>): Any? {
            val trimmed = json.trim()
            val jsonObject = if (trimmed.startsWith("[")) {
                throw IllegalArgumentException("JSON is an array; use fromJsonList.")
            } else {
                JSONObject(trimmed)
            }
            return fromJsonObject(jsonObject, clazz)
        }

        /**
         * Builds the instance first, then sets only fields whose names appear as keys; absent keys
         * leave the field as created and extra keys are ignored. A field whose conversion or
         * assignment throws stays unchanged, so one bad value does not stop the others.
         */
        fun fromJsonObject(jsonObject: JSONObject, c: Class<*>): Any? {
            val instance = createInstance(c)
            val fields = c.getSerializableFields()
            for (field in fields) {
                if (jsonObject.has(field.name)) {
                    field.isAccessible = true
                    val valueCompatible = jsonObject.get(field.name)

                    try {
                        val value = convertFieldValue(valueCompatible, field)
                        field.set(instance, value)
                    } catch (_: Exception) {}
                }
            }
            return instance
        }

        /**
         * Tries four strategies in order and returns the first that succeeds. Failures in steps 1
         * to 3 are swallowed; only step 4 reports an error, as a RuntimeException wrapping its
         * cause.
         */
        fun createInstance(c: Class<*>): Any {
            // 1. Kotlin INSTANCE (for objects)
            try {
                val instanceField = c.getDeclaredField("INSTANCE")
                // A field named INSTANCE counts only when it is both static and final; otherwise
                // the constructor steps run.
                if (Modifier.isStatic(instanceField.modifiers) && Modifier.isFinal(instanceField.modifiers)) {
                    instanceField.isAccessible = true
                    return instanceField.get(null)
                }
            } catch (_: Exception) {}

            // 2. No-arg constructor
            try {
                val ctor = c.getDeclaredConstructor()
                ctor.isAccessible = true
                return ctor.newInstance()
            } catch (_: Exception) {}

            // 3. Bypass constructors through ObjectStreamClass internals
            try {
                val getIdMtd = ObjectStreamClass::class.java.getDeclaredMethod("getConstructorId", Class::class.java)
                getIdMtd.isAccessible = true
                val constructorId = getIdMtd.invoke(null, Any::class.java) as Long
                val newInstanceMtd = ObjectStreamClass::class.java.getDeclaredMethod("newInstance", Class::class.java, Long::class.javaPrimitiveType)
                newInstanceMtd.isAccessible = true
                // The !! turns a null result into an exception, which the empty catch turns into a
                // move to step 4.
                return newInstanceMtd.invoke(null, c, constructorId)!!
            } catch (_: Exception) {}

            // 4. Fallback: public constructor with the most parameters, filled with placeholders
            try {
                var bestCtor: Constructor<*>? = null
                // Unlike getDeclaredConstructor above, this lists public constructors only.
                val constructors = c.constructors
                if (constructors.isNotEmpty()) {
                    bestCtor = constructors[0]
                    for (i in 1..constructors.lastIndex) {
                        // Strict less-than keeps the earliest on a tie, e.g. parameter counts 2,
                        // 3, 3 select the first constructor with 3, in the order c.constructors
                        // returns them.
                        if (bestCtor!!.parameterCount < constructors[i].parameterCount) {
                            bestCtor = constructors[i]
                        }
                    }
                }

                if (bestCtor == null) {
                    // With no public constructor this throws, and the catch below rewraps it with
                    // the class name.
                    throw RuntimeException("No constructor found for ${c.name}")
                }
                bestCtor.isAccessible = true
                val params = bestCtor.parameterTypes
                val args = arrayOfNulls<Any>(params.size)
                for (i in params.indices) {
                    // E.g. a constructor taking Int and String receives 0 and null; if the
                    // constructor rejects these, newInstance throws and the catch reports it.
                    args[i] = createPlaceholder(params[i])
                }
                return bestCtor.newInstance(* args)
            } catch (e: Exception) {
                throw RuntimeException("Could not instantiate ${c.name}", e)
            }
        }

        /**
         * Walks up from the class through each superclass, stopping before Object, so subclass
         * fields come first and inherited ones follow. Static fields and any field whose name
         * contains '$' are dropped.
         */
        fun Class<*>.getSerializableFields(): ArrayList<Field> {
            val fields = ArrayList<Field>()
            var currentClass: Class<*>? = this
            while (currentClass != null && currentClass != Any::class.java) {
                fields.addAll(currentClass.declaredFields)
                currentClass = currentClass.superclass
            }
            
            return fields.filter { !it.name.contains("$") && !Modifier.isStatic(it.modifiers) }.toCollection(ArrayList())
        }

        /**
         * Uses the field's declared and generic type, which convertToType cannot see, to shape
         * collections, arrays and maps before converting their contents; JSON null gives a
         * primitive default or null.
         */
        fun convertFieldValue(value: Any?, field: Field): Any? {
            val targetType = field.type

            if (value == JSONObject.NULL) return if (targetType.isPrimitive) createPlaceholder(targetType) else null

            return when {
                Collection::class.java.isAssignableFrom(targetType) && value is JSONArray -> {
                    val genericType = field.genericType
                    // A type argument that is not itself a Class, such as a nested generic or
                    // wildcard, fails the cast and falls back to Any, leaving elements as
                    // converted JSON values.
                    val elementType = try {
                        (genericType as ParameterizedType).actualTypeArguments[0] as Class<*>
                    } catch (_: Exception) {
                        Any::class.java
                    }
                    val list = ArrayList<Any?>()
                    for (i in 0 until value.length()) {
                        list.add(convertToType(value.get(i), elementType))
                    }
                    // The result is an ArrayList whatever collection type the field declares.
                    list
                }

                targetType.isArray && value is JSONArray -> {
                    val componentType = targetType.componentType
                    // Array.newInstance with the component type builds a typed array, e.g. [1,2]
                    // for an int[] field gives an int[] holding 1 and 2.
                    val array = java.lang.reflect.Array.newInstance(componentType, value.length())
                    for (i in 0 until value.length()) {
                        java.lang.reflect.Array.set(array, i, convertToType(value.get(i), componentType))
                    }
                    array
                }

                Map::class.java.isAssignableFrom(targetType) && value is JSONObject -> {
                    val genericType = field.genericType
                    val typeArgs = try {
                        (genericType as ParameterizedType).actualTypeArguments
                    } catch (_: Exception) {
                        null
                    }
                    // Missing or non-Class type arguments default to String keys and Any values.
                    val keyType = typeArgs?.get(0) as? Class<*> ?: String::class.java
                    val valType = typeArgs?.get(1) as? Class<*> ?: Any::class.java
                    val map = LinkedHashMap<Any?, Any?>()
                    for (key in value.keys()) {
                        // JSON keys are text, so for an Int key type "7" becomes 7 and an
                        // unparsable key becomes 0; keys that convert to the same value keep the
                        // later entry.
                        val k = if (keyType == String::class.java) key else convertToType(key, keyType)
                        map[k] = convertToType(value.get(key), valType)
                    }
                    map
                }

                else -> convertToType(value, targetType)
            }
        }

        /**
         * Converts one JSON value to c without generic information: nulls become the primitive
         * default or null, enums match by name, scalar kinds accept numbers or their text form,
         * and anything else recurses or passes through.
         */
        fun convertToType(value: Any?, c: Class<*>): Any? {
            if (value == null || value == JSONObject.NULL) {
                return if (c.isPrimitive) createPlaceholder(c) else null
            }

            if (c.isEnum) {
                // A name matching no constant yields null, even for a primitive-free enum field.
                val enumConst = c.enumConstants?.find { (it as Enum<*>).name == value.toString() }
                return enumConst
            }

            return when (c) {
                // Numbers narrow with Kotlin's conversions, so 3.9 becomes 3; text is parsed and
                // falls back to zero, e.g. "abc" gives 0.
                Int::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType -> if (value is Number) value.toInt() else value.toString().toIntOrNull() ?: 0
                Long::class.java, Long::class.javaObjectType, Long::class.javaPrimitiveType -> if (value is Number) value.toLong() else value.toString().toLongOrNull() ?: 0L
                Double::class.java, Double::class.javaObjectType, Double::class.javaPrimitiveType -> if (value is Number) value.toDouble() else value.toString().toDoubleOrNull() ?: 0.0
                Float::class.java, Float::class.javaObjectType, Float::class.javaPrimitiveType -> if (value is Number) value.toFloat() else value.toString().toFloatOrNull() ?: 0f
                // Short and Byte convert through Int first, so 300 as a Byte wraps to 44.
                Short::class.java, Short::class.javaObjectType, Short::class.javaPrimitiveType -> if (value is Number) value.toInt().toShort() else value.toString().toShortOrNull() ?: 0.toShort()
                Byte::class.java, Byte::class.javaObjectType, Byte::class.javaPrimitiveType -> if (value is Number) value.toInt().toByte() else value.toString().toByteOrNull() ?: 0.toByte()
                // A Char is written as a one-character string.
                Char::class.java, Char::class.javaObjectType, Char::class.javaPrimitiveType -> value.toString().firstOrNull() ?: '\u0000'
                // Text yields true only for "true" in any letter case, so "1" and "yes" both give
                // false.
                Boolean::class.java, Boolean::class.javaObjectType, Boolean::class.javaPrimitiveType -> if (value is Boolean) value else value.toString().toBoolean()
                String::class.java -> value.toString()
                else -> {
                    // A JSONArray for a target not handled above becomes an ArrayList of elements
                    // converted as Any, since no element type is known here.
                    if (value is JSONArray) {
                        return ArrayList<Any?>().also {
                            for (i in 0 until value.length()) it.add(convertToType(value.get(i), Any::class.java))
                        }
                    }
                    
                    // A JSONObject recurses into fromJsonObject for concrete non-map classes; for
                    // Any or a Map type it is returned as the JSONObject itself, as is any value
                    // matching no case above.
                    if (!c.isPrimitive && value is JSONObject && c != Any::class.java && !Map::class.java.isAssignableFrom(c)) {
                        fromJsonObject(value, c)
                    } else {
                        value // Fallback for Map or Any
                    }
                }
            }
        }
    }
}
