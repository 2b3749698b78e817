#!/bin/bash
# Compares the R.java aapt generates with the committed R.java.
# usage: check-r.sh AAPT_R_JAVA COMMITTED_R_JAVA
# Fails (exit 1, listing them) when a resource in aapt's R (hex, "public static final int
# name=0x7f...;" inside "public static final class TYPE") has no equal value under the same type
# and name in the committed R (decimal). Styleable arrays and their indices are skipped.
set -u
if [ $# -ne 2 ] || [ ! -f "$1" ] || [ ! -f "$2" ]; then
    echo "usage: $0 AAPT_R_JAVA COMMITTED_R_JAVA" >&2
    exit 2
fi

# Prints "type name value" (value in decimal) for every int field in an R.java.
list_fields() {
    awk '
        match($0, /public[ \t]+static[ \t]+final[ \t]+class[ \t]+[A-Za-z0-9_]+/) {
            s = substr($0, RSTART, RLENGTH); n = split(s, a, /[ \t]+/); type = a[n]; next
        }
        type != "styleable" && match($0, /public[ \t]+static[ \t]+final[ \t]+int[ \t]+[A-Za-z0-9_]+[ \t]*=[ \t]*(0x[0-9a-fA-F]+|-?[0-9]+)/) {
            s = substr($0, RSTART, RLENGTH); sub(/.*[ \t]int[ \t]+/, "", s)
            split(s, kv, /[ \t]*=[ \t]*/)
            v = kv[2]
            if (v ~ /^0x/) { d = 0; h = tolower(substr(v, 3))
                for (i = 1; i <= length(h); i++) d = d * 16 + index("0123456789abcdef", substr(h, i, 1)) - 1
                v = sprintf("%d", d) }
            else v = sprintf("%d", v + 0)
            print type, kv[1], v
        }' "$1"
}

bad=$(awk 'NR == FNR { want[$1 " " $2] = $3; next }
           { k = $1 " " $2
             if (!(k in want)) print "missing in committed R: " $1 "." $2 " = " $3
             else if (want[k] != $3) print "value differs: " $1 "." $2 " aapt=" $3 " committed=" want[k] }' \
      <(list_fields "$2") <(list_fields "$1"))

if [ -n "$bad" ]; then
    echo "$bad"
    echo "check-r: $(echo "$bad" | wc -l) resource(s) not matching $2" >&2
    exit 1
fi
echo "check-r: $(list_fields "$1" | wc -l) resource(s) match"
