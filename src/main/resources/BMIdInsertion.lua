-- Adds ARGV[2], a manager identifier, to the comma-separated BMId field of hash KEYS[1], once.
local ids = redis.call('HGET', KEYS[1], 'BMId')
if not ids then
    redis.call('HSET', KEYS[1], 'BMId', ARGV[2])
    return 1
end
for id in string.gmatch(ids, '[^,]+') do
    if id == ARGV[2] then
        return 0
    end
end
redis.call('HSET', KEYS[1], 'BMId', ids .. ',' .. ARGV[2])
return 1
