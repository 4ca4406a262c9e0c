-- Removes ARGV[2], a manager identifier, from the BMId field of hash KEYS[1]; the field goes
-- when no identifier is left.
local ids = redis.call('HGET', KEYS[1], 'BMId')
if not ids then
    return 0
end
local kept = {}
for id in string.gmatch(ids, '[^,]+') do
    if id ~= ARGV[2] then
        table.insert(kept, id)
    end
end
if #kept == 0 then
    redis.call('HDEL', KEYS[1], 'BMId')
else
    redis.call('HSET', KEYS[1], 'BMId', table.concat(kept, ','))
end
return 1
