(: Run with name=world: one result line per item. :)
declare variable $name external;
let $list := <list><item n="3">c</item><item n="1">a</item><item>b</item></list>
return (
  1 + 2 * 3 - 4 div 2, 7 idiv 2, 7 mod 3, -(2),
  (1, 2) = 2, 2 eq 2, $list/item[1] is $list/item[1], $list/item[1] << $list/item[2],
  (1 < 2 and 2 > 3) or not(false()),
  count(1 to 5),
  count($list/item[1] union $list/item), count($list/* intersect $list/item[2]),
  count($list/* except $list/item[3]),
  if ($name = "world") then "hello" else "who?",
  some $i in (1, 2) satisfies $i > 1, every $i in (1, 2) satisfies $i > 1,
  for $item at $p in $list/item
  let $n := $item/@n
  where $p < 3 or not($n)
  order by $n descending empty least
  return ($p, data($item)),
  typeswitch ($name)
    case xs:integer return "an integer"
    case $s as xs:string return $s
    default return "other",
  5 instance of xs:integer, (5 treat as xs:integer) + 1,
  "42" cast as xs:integer, "x" castable as xs:integer,
  sum((1, 2, 3)), max((xs:date("2024-01-31"), xs:date("2023-12-01")))
)
